// Stand-in for a LAN ESC/POS receipt/kitchen printer (raw TCP, like port 9100 on a real one).
// usage: java stubs/PrinterStub.java <port> <outfile>   (port 0 = a free port)
// Prints "PORT <n>" once listening, appends every connection's bytes to <outfile>, sends nothing
// back, and runs until killed.
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStub {
    public static void main(String[] a) throws Exception {
        ServerSocket ss = new ServerSocket(Integer.parseInt(a[0]));
        System.out.println("PORT " + ss.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> {
                try (s; InputStream in = s.getInputStream()) {
                    byte[] job = in.readAllBytes();
                    synchronized (PrinterStub.class) {
                        try (OutputStream out = new FileOutputStream(a[1], true)) { out.write(job); }
                    }
                } catch (Exception e) {
                    System.err.println("PrinterStub: " + e);
                }
            }).start();
        }
    }
}
