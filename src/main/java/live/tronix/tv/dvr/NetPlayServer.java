/*
 * Serves the network folder's recordings to the player over loopback HTTP: GET /<name> streams the
 * file from the share, honouring a Range request; one request per connection.
 */
package live.tronix.tv.dvr;

import android.content.Context;
import android.net.Uri;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.share.File;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import kotlin.Unit;
import recorder.NetFolderTask;
import recorder.RecordingStorage;
import recorder.UserProfile;

public final class NetPlayServer {
    private static ServerSocket server;
    private static Context app;

    private NetPlayServer() {
    }

    /** The server's loopback port; it starts on first use. */
    public static synchronized int port(Context context) {
        app = context.getApplicationContext();
        if (server == null) {
            try {
                server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new IllegalStateException("no loopback port", e);
            }
            Thread accept = new Thread(NetPlayServer::accept, "tronix-net-play");
            accept.setDaemon(true);
            accept.start();
        }
        return server.getLocalPort();
    }

    private static void accept() {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread client = new Thread(() -> serve(socket), "tronix-net-play-client");
            client.setDaemon(true);
            client.start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String range = null;
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                if (h.regionMatches(true, 0, "Range:", 0, 6)) range = h.substring(6).trim();
            }
            OutputStream out = s.getOutputStream();
            String[] parts = request != null ? request.split(" ") : new String[0];
            String name = parts.length > 1 ? Uri.decode(parts[1].substring(1)) : "";
            UserProfile profile = RecordingStorage.loadProfile(app);
            if (profile == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..")) {
                head(out, "404 Not Found", 0, null);
                return;
            }
            String password = NetFolderTask.password(app);
            String wanted = range;
            NetFolderTask.withShare(profile, password, share -> {
                File file;
                try {
                    file = share.openFile(NetFolderTask.sharePath(profile, name), EnumSet.of(AccessMask.GENERIC_READ), null,
                        SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
                } catch (SMBApiException e) {
                    head(out, "404 Not Found", 0, null);
                    return Unit.INSTANCE;
                }
                try (File f = file) {
                    send(f, out, wanted);
                }
                return Unit.INSTANCE;
            });
        } catch (ClientGone | Aborted ignored) {
            // The player went away, or the share did; the connection just ends.
        } catch (Exception ignored) {
            // Nothing more can be told to the player.
        }
    }

    /** Sends the whole file, or the range asked for ("bytes=start-", "bytes=start-end" or "bytes=-last"). */
    private static void send(File file, OutputStream out, String range) {
        long size = file.getFileInformation().getStandardInformation().getEndOfFile();
        long start = 0;
        long end = size - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            try {
                if (bounds[0].trim().isEmpty() && bounds.length > 1) {
                    start = Math.max(0, size - Long.parseLong(bounds[1].trim()));
                } else {
                    start = Long.parseLong(bounds[0].trim());
                    if (bounds.length > 1 && !bounds[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
            } catch (NumberFormatException e) {
                start = 0;
            }
            if (start >= size || start > end) {
                head(out, "416 Range Not Satisfiable", 0, "bytes */" + size);
                return;
            }
            head(out, "206 Partial Content", end - start + 1, "bytes " + start + "-" + end + "/" + size);
        } else {
            head(out, "200 OK", size, null);
        }
        byte[] buf = new byte[64 * 1024];
        for (long offset = start; offset <= end; ) {
            int n;
            try {
                n = file.read(buf, offset, 0, (int) Math.min(buf.length, end - offset + 1));
            } catch (RuntimeException e) {
                throw new Aborted();
            }
            if (n <= 0) throw new Aborted();
            write(out, buf, n);
            offset += n;
        }
    }

    private static void head(OutputStream out, String status, long length, String contentRange) {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: video/mp2t\r\nAccept-Ranges: bytes\r\nContent-Length: " + length
            + "\r\n" + (contentRange != null ? "Content-Range: " + contentRange + "\r\n" : "") + "Connection: close\r\n\r\n";
        byte[] bytes = head.getBytes(StandardCharsets.ISO_8859_1);
        write(out, bytes, bytes.length);
    }

    private static void write(OutputStream out, byte[] bytes, int length) {
        try {
            out.write(bytes, 0, length);
        } catch (IOException e) {
            throw new ClientGone();
        }
    }

    /*
     * Package-private unchecked exception with no message, fields or cause.
     */
    static final class Aborted extends RuntimeException {
        public Aborted() {}
    }

    /*
     * Package-private unchecked exception carrying no message, fields or cause.
     */
    static final class ClientGone extends RuntimeException {
        public ClientGone() {}
    }
}
