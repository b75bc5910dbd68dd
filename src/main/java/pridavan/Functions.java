package pridavan;

import ch.pridavan.util.Pridavan_Utils;

/**
 * Helpers on units and hex strings.
 */
public class Functions {

    /**
     * The model name of the unit prototype with that product id; an unknown id throws.
     */
    public static String getUnitNameFromProductID(int product_id) throws Pridavan_Skyport_Exception {
        Unit_Prototype_Json prototype = Skyport_Module.pridavan_units_prototypes.get(product_id);
        if (prototype == null) {
            throw new Pridavan_Skyport_Exception("Unknown product id " + product_id);
        }
        return prototype.getModel_full_name();
    }

    public static byte[] hexStringToByteArray(String s) {
        return Pridavan_Utils.hexStringToByteArray(s);
    }
}
