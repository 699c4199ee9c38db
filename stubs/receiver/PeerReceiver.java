// Stand-in for the receiving phone, not part of the app: it takes the files sent to it over TCP into a
// folder and prints each UDP control message it gets on port 20000. Run it with
// java -cp target/classes receiver.PeerReceiver [folder]
package receiver;

import com.evsatix.fileshare.core.SendManager;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PeerReceiver implements Closeable {
    public static final int CONTROL_PORT = 20000;
    private final File folder;
    private final ServerSocket data;
    private final DatagramSocket control;

    /** Listens on 127.0.0.1 until closed. */
    public PeerReceiver(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        data = new ServerSocket(SendManager.DATA_PORT, 50, loopback);
        control = new DatagramSocket(CONTROL_PORT, loopback);
        start(this::acceptFiles);
        start(this::printControlMessages);
    }

    public static void main(String[] args) throws Exception {
        new PeerReceiver(new File(args.length > 0 ? args[0] : "received"));
        System.out.println("receiving on 127.0.0.1");
        Thread.currentThread().join();
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptFiles() {
        while (!data.isClosed()) {
            try (Socket socket = data.accept()) {
                receive(socket);
            } catch (IOException e) {
                if (!data.isClosed()) {
                    System.out.println("receive: " + e);
                }
            }
        }
    }

    /** Header: md5, name, length, offset; then the bytes from the offset. Answers 1 once the file is whole. */
    private void receive(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String md5 = in.readUTF();
        File file = new File(folder, in.readUTF());
        long length = in.readLong();
        long offset = in.readLong();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(offset);
            out.seek(offset);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while (out.length() < length && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        System.out.println("file " + file.getName() + " md5=" + md5 + " " + file.length() + "/" + length);
        if (file.length() == length) {
            socket.getOutputStream().write(1);
        }
    }

    private void printControlMessages() {
        byte[] buffer = new byte[2048];
        while (!control.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                control.receive(packet);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                System.out.println("control type=" + in.readInt() + " pid=" + in.readUTF() + " md5=" + in.readUTF());
            } catch (IOException e) {
                if (!control.isClosed()) {
                    System.out.println("control: " + e);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        data.close();
        control.close();
    }
}
