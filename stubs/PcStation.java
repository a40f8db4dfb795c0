// Stand-in for the PC test station: connects to AutoTest's link (127.0.0.1, port 7000 or -Dport=N; on a
// device the station reaches it through adb forward), sends each command that it is given, one a
// line, and prints what comes back. Run: java stubs/PcStation.java TEST_VIBRATION TEST_KEY TEST_QUIT
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class PcStation {
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 7000);
        long waitMs = 1000L * Long.getLong("wait", 120);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(200);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            for (String command : args) {
                System.out.println("> " + command);
                out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (command.equals("TEST_QUIT")) {
                    break;
                }
                // the reply ends with "<command>:<result>" on a line, or with "The CMD is Error!"
                String name = command.split(" ")[0];
                StringBuilder reply = new StringBuilder();
                long end = System.currentTimeMillis() + waitMs;
                while (System.currentTimeMillis() < end && !reply.toString().matches("(?s).*(" + name + ":[^\\n]*\\n?|The CMD is Error!)$")) {
                    byte[] buffer = new byte[1024];
                    try {
                        int n = in.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
                        System.out.print(text);
                        reply.append(text);
                    } catch (SocketTimeoutException e) {
                        // nothing yet
                    }
                }
                System.out.println();
            }
        }
    }
}
