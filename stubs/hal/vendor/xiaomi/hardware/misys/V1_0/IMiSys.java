// Stand-in for the device's MiSys HAL service (version 1.0), which this machine lacks: the device's
// folders are kept under the working directory, which stands in for the device's root.
package vendor.xiaomi.hardware.misys.V1_0;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public interface IMiSys {

    static IMiSys getService(boolean retry) {
        return new IMiSys() {
        };
    }

    /** The folder on this machine that holds the device's folder {@code dir}. */
    static File local(String dir) {
        return new File(dir.replaceFirst("^/+", ""));
    }

    default IFileListResult DirListFiles(String dir) {
        IFileListResult result = new IFileListResult();
        String[] names = local(dir).list();
        if (names != null) {
            for (String name : names) {
                IFileInfo info = new IFileInfo();
                info.name = name;
                result.fileList.add(info);
            }
        }
        return result;
    }

    default IReadResult MiSysReadFile(String dir, String file) throws java.io.IOException {
        IReadResult result = new IReadResult();
        result.data = new String(Files.readAllBytes(new File(local(dir), file).toPath()), StandardCharsets.UTF_8);
        return result;
    }
}
