package pridavan;

/**
 * A flash unit heard on the Skyport radio. Units with the same Skyport id are equal.
 */
public class Pridavan_Flash_Unit extends Unit_Prototype_Json {

    private final String skyport_id;
    private byte master_fw_rev;
    private byte slave_fw_rev;
    private boolean update_mode;
    private boolean ELC_update_master;
    private boolean ELC_update_slave;

    /**
     * The model name comes from the prototype of the product id, when there is one.
     */
    public Pridavan_Flash_Unit(String skyport_id, byte product_id, byte master_fw_rev) {
        super(product_id & 0xff);
        this.skyport_id = skyport_id;
        this.master_fw_rev = master_fw_rev;
        Unit_Prototype_Json prototype = Skyport_Module.pridavan_units_prototypes.get(getProduct_id());
        setModel_full_name(prototype != null ? prototype.getModel_full_name() : "Unknown unit " + getProduct_id());
    }

    public String getSkyport_id() {
        return skyport_id;
    }

    public byte getMaster_fw_rev() {
        return master_fw_rev;
    }

    public byte getSlave_fw_rev() {
        return slave_fw_rev;
    }

    public void setSlave_fw_rev(byte slave_fw_rev) {
        this.slave_fw_rev = slave_fw_rev;
    }

    public boolean getUpdateMode() {
        return update_mode;
    }

    public void setUpdateMode(boolean update_mode) {
        this.update_mode = update_mode;
    }

    public void setELC_update_master(boolean update) {
        ELC_update_master = update;
    }

    public void setELC_update_slave(boolean update) {
        ELC_update_slave = update;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Pridavan_Flash_Unit && skyport_id.equalsIgnoreCase(((Pridavan_Flash_Unit) other).skyport_id);
    }

    @Override
    public int hashCode() {
        return skyport_id.toLowerCase().hashCode();
    }
}
