/*
 * Compares firmware versions through an ordinal fixed in each constructor and keeps a display
 * string that initString builds once from the master and slave parts, with some texts produced by
 * FirmwareVersion$FirmwareVersion.decrypt.
 */
package pridavan;

public class FirmwareVersion
{
    private final int _master, _slave, _ordinal;
    private final String _string;
    
    public FirmwareVersion(byte master, byte slave)
    {
        _master = master & 0xff;
        _slave = slave & 0xff;
        // With a zero slave the master byte is read as two decimal digits: master 23 gives 2 *
        // 1000 + 3 = 2003, the same ordinal as master 2 with slave 3.
        _ordinal = _slave != 0 ? _master * 1000 + _slave : _master / 10 * 1000 + _master % 10;
        _string = initString();
    }
    
    public FirmwareVersion(byte version)
    {
        this(version, (byte)0x00);
    }
    
    public FirmwareVersion(String version)
    {
        char[] pattern = "".toCharArray();
        pattern[2] ^= 0x413a;
        if (version.matches(Pridavan_Flash_Unit$Unit_Prototype_Json.j(pattern, 27092 << 16 | 0x1507, 3, (byte)1)))
        {
            char[] separator = "".toCharArray();
            separator[0] ^= 0x6456;
            String[] m_s = version.split(Pridavan_Flash_Unit$Unit_Prototype_Json.j(separator, 6365 << 16 | 0x4483, 1, (byte)3));
            _master = Integer.parseInt(m_s[0]);
            _slave = Integer.parseInt(m_s[1]);
            _ordinal = Integer.parseInt(m_s[0]) * 1000 + Integer.parseInt(m_s[1]);
            _string = initString();
        } else {
            // Text that fails the pattern check leaves every part at 0, so it orders before any
            // version with a positive ordinal.
            _master = 0;
            _slave = 0;
            _ordinal = 0;
            _string = initString();
        }
    }
    
    public boolean isBefore(FirmwareVersion another)
    {
        // Only ordinals are compared, so versions with equal ordinals are neither before nor after
        // each other.
        return _ordinal < another._ordinal;
    }
    
    public boolean isAfter(FirmwareVersion another)
    {
        return _ordinal > another._ordinal;
    }
    
    protected byte getSlave()
    {
        // Values from 128 to 255 come back negative, e.g. 200 gives -56.
        return (byte)_slave;
    }
    
    protected byte getMaster()
    {
        return (byte)_master;
    }
    
    @Override
    public String toString()
    {
        return _string;
    }
    
    private String initString()
    {
        // A part equal to 0xFF is shown as decrypted text in place of 255; other values are
        // formatted through decrypted format strings, and a zero slave splits master into master /
        // 10 and master % 10.
        if (_slave != 0)
        {
            String m;
            if (_master == 0xFF) {
                char[] cs = "".toCharArray();
                cs[1] ^= 0xbe4;
                m = FirmwareVersion$FirmwareVersion.decrypt(cs, 2982 << 16 | 0x1c2f, (byte)4, true);
            } else {
                m = Integer.toString(_master);
            }
            String s;
            if (_slave == 0xFF) {
                char[] cs = "".toCharArray();
                cs[1] ^= 0x7359;
                s = FirmwareVersion$FirmwareVersion.decrypt(cs, 29768 << 16 | 0x67a7, (byte)1, true);
            } else {
                s = Integer.toString(_slave);
            }
            char[] cs = "".toCharArray();
            cs[3] ^= 0x769d;
            return String.format(FirmwareVersion$FirmwareVersion.decrypt(cs, 12213 << 16 | 0x4046, (byte)2, false), m, s);
        } else {
            if (_master == 0xFF) {
                char[] cs = "".toCharArray();
                cs[2] ^= 0x125d;
                return FirmwareVersion$FirmwareVersion.decrypt(cs, 18283 << 16 | 0x37f9, (byte)5, false);
            }
            char[] cs = "".toCharArray();
            cs[4] ^= 0x5a80;
            return String.format(
                    FirmwareVersion$FirmwareVersion.decrypt(cs, 9552 << 16 | 0x3688, (byte)4, true), _master/10, _master%10);
        }
    }
}
