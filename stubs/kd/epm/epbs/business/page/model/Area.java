// Stand-in for the base module's area of a dynamic page (kd.epm.epbs): its elements, in order.
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;

public class Area {

    private final List<Element> elements = new ArrayList<>();

    public void addElement(Element element) {
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }
}
