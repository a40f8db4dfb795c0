// Stand-in for the MiSys HAL's file entry (see IMiSys).
package vendor.xiaomi.hardware.misys.V1_0;

public final class IFileInfo {
    public String name;
}
