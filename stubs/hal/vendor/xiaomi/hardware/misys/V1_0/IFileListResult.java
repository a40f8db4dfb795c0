// Stand-in for the MiSys HAL's directory listing (see IMiSys).
package vendor.xiaomi.hardware.misys.V1_0;

import java.util.ArrayList;

public final class IFileListResult {
    public ArrayList<IFileInfo> fileList = new ArrayList<IFileInfo>();
}
