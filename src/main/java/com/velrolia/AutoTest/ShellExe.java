package com.velrolia.AutoTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * The link to the PC test station, which reaches the device through adb forward to a TCP port on
 * the loopback (system property autotest.port, 7000 by default). One station at a time; each of
 * its command lines is read by a "Start".
 */
public class ShellExe {
    public static final int PORT = Integer.getInteger("autotest.port", 7000);
    private static final int WAIT_MS = 500;

    private static ServerSocket sServer;
    private static volatile Socket sStation;
    private static volatile OutputStream sOut;
    private static BufferedReader sIn;
    private static String sOutput;

    /** "Start" reads the station's next command, "Printf:text" sends text to it, "Exit" closes the link. */
    public static void execCommand(String command) throws IOException {
        if (command.startsWith("Printf:")) {
            send(command.substring("Printf:".length()));
        } else if (command.equals("Start")) {
            sOutput = readCommand();
        } else if (command.equals("Exit")) {
            closeStation();
            if (sServer != null) {
                sServer.close();
                sServer = null;
            }
        }
    }

    /** The command that the last Start read, once; null when it read none. */
    public static String getOutput() {
        String output = sOutput;
        sOutput = null;
        return output;
    }

    private static String readCommand() throws IOException {
        if (sStation == null) {
            if (sServer == null) {
                sServer = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
                sServer.setSoTimeout(WAIT_MS);
            }
            try {
                Socket station = sServer.accept();
                station.setSoTimeout(WAIT_MS);
                sIn = new BufferedReader(new InputStreamReader(station.getInputStream(), StandardCharsets.UTF_8));
                sOut = station.getOutputStream();
                sStation = station;
            } catch (SocketTimeoutException e) {
                return null;
            }
        }
        try {
            String line = sIn.readLine();
            if (line == null) {
                closeStation();
            }
            return line == null ? null : line.trim();
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private static synchronized void send(String text) throws IOException {
        OutputStream out = sOut;
        if (out != null) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static synchronized void closeStation() throws IOException {
        Socket station = sStation;
        sStation = null;
        sOut = null;
        if (station != null) {
            station.close();
        }
    }
}
