// Stand-in for the host platform's data types of the algorithm engine (kd.bos): a type by its name.
package kd.bos.algo;

public class DataType {

    public static final DataType StringType = new DataType("string");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
