// Stand-in for the device's MiSys HAL service (version 2.0): writes into the folders that the
// version 1.0 stand-in keeps under the working directory.
package vendor.xiaomi.hardware.misys.V2_0;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public interface IMiSys extends vendor.xiaomi.hardware.misys.V1_0.IMiSys {

    static IMiSys getService(boolean retry) {
        return new IMiSys() {
        };
    }

    /** Writes the first {@code size} bytes of {@code data} to the file; 0 on success, -1 on failure. */
    default int MiSysWriteBuffer(String dir, String file, ArrayList<Byte> data, long size) {
        File folder = vendor.xiaomi.hardware.misys.V1_0.IMiSys.local(dir);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, file))) {
            for (int i = 0; i < size; i++) {
                out.write(data.get(i));
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
