// Stand-in for the MiSys HAL's file read result (see IMiSys).
package vendor.xiaomi.hardware.misys.V1_0;

public final class IReadResult {
    public String data;
}
