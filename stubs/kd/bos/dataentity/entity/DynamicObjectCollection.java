// Stand-in for the host platform's collection of data objects (kd.bos): entry rows and query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
