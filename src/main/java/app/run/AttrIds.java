/*
 * Exposes one static array of five attribute resource ids, read by index.
 */
package app.run;

public abstract class AttrIds {
    public static final int[] attrIds=new int[]{2130903218, 2130903853, 2130903865, 2130903866, 2130903947};
}
