/*
 * Stand-in for the Wi-Fi action camera that the app remote-controls (a device: not rebuilt, only
 * what the app asks of it). Started with a loopback address, a card folder, its settings file and
 * an NMEA GGA file, it answers the app's HTTP commands on port 80 and pushes state and GPS
 * messages on TCP port 7879 of that address. Settings it is told it keeps, the files it lists and
 * serves are the card folder's, and the photos it takes are new JPEG files on that card.
 *
 * Run alone: java camera.CameraStandIn ADDRESS CARD_FOLDER SETTINGS_FILE GGA_FILE
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class CameraStandIn {
    /** The names the camera answers for the numeric setting keys. */
    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        String[] pairs = {"12", "dual_streams", "30", "is_setting", "19", "flicker", "13", "video_dzoom",
                "31", "ev_bias_idx", "18", "photo_dzoom", "46", "photo_date_time_stamp", "47", "video_date_time_stamp",
                "23", "white_balance", "74", "video_format", "68", "reserved_b", "5", "vin_system", "6", "vin_system"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMES.put(pairs[i], pairs[i + 1]);
        }
    }
    private static final String CLOCK = "ddMMyyyy.HHmm";

    private final File card;
    private final Properties settings = new Properties();
    private final List<String> sentences = new ArrayList<>();
    private final HttpServer http;
    private final ServerSocket stateServer;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Timer timer = new Timer(true);
    private TimerTask gps;
    private File current;
    private int session = 0;
    private int uiState = 11;
    private long clockOffset = 0;

    public CameraStandIn(String address, File card, File settingsFile, File ggaFile) throws IOException {
        this.card = card;
        try (Reader reader = new FileReader(settingsFile)) {
            settings.load(reader);
        }
        for (String line : Files.readAllLines(ggaFile.toPath())) {
            if (!line.trim().isEmpty()) {
                sentences.add(line.trim());
            }
        }
        InetAddress host = InetAddress.getByName(address);
        stateServer = new ServerSocket(7879, 50, host);
        http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http.createContext("/", this::handle);
        http.start();
        Thread acceptor = new Thread(this::accept, "camera-state-socket");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        new CameraStandIn(args[0], new File(args[1]), new File(args[2]), new File(args[3]));
    }

    public void stop() {
        timer.cancel();
        http.stop(0);
        closeClients();
        try {
            stateServer.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void accept() {
        while (!stateServer.isClosed()) {
            try {
                clients.add(stateServer.accept());
            } catch (IOException e) {
                return;
            }
        }
    }

    private void closeClients() {
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException e) {
                // gone already
            }
        }
        clients.clear();
    }

    /** A frame on the state socket: a 4-byte length L, a 4-byte command (both low byte first), then L - 4 bytes. */
    private synchronized void send(int command, byte[] body) {
        byte[] frame = new byte[8 + body.length];
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length + 4).putInt(command).put(body);
        for (Socket client : clients) {
            try {
                client.getOutputStream().write(frame);
                client.getOutputStream().flush();
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }

    /** Moves to a new ui_state and tells the app with the state message (hi, lo). */
    private void state(int hi, int lo, int newUiState) {
        uiState = newUiState;
        send(7, new byte[] {(byte) lo, 0, (byte) hi, 0});
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/cgi-bin/control")) {
            body = control(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/mjpeg/amba.jpg")) {
            body = lensPicture();
        } else {
            File file = new File(card, path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String control(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        String cmd = params.remove("cmd");
        params.remove("session");
        StringBuilder out = new StringBuilder("rval=OK\n");
        switch (cmd == null ? "" : cmd) {
            case "session_start":
                out.append("session=").append(++session).append('\n');
                break;
            case "setting_get":
                for (String key : params.keySet()) {
                    String name = NAMES.getOrDefault(key, key);
                    String value = name.equals("clock") ? new SimpleDateFormat(CLOCK).format(new Date(new Date().getTime() + clockOffset))
                            : name.equals("ui_state") ? String.valueOf(uiState) : settings.getProperty(name);
                    if (value != null) {
                        out.append(name).append('=').append(value).append('\n');
                    }
                }
                break;
            case "setting_set":
                // The reply tells each new value under the name the camera answers it with
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String name = NAMES.getOrDefault(entry.getKey(), entry.getKey());
                    set(name, entry.getValue());
                    out.append(name).append('=').append(entry.getValue()).append('\n');
                }
                break;
            case "wifi_get":
                out.append("ssid=").append(settings.getProperty("ssid")).append('\n');
                out.append("channel=").append(settings.getProperty("channel")).append('\n');
                break;
            case "wifi_set":
                settings.setProperty("ssid", params.get("ssid"));
                out.append("ssid=").append(params.get("ssid")).append('\n');
                break;
            case "fs_cd":
                File dir = new File(card, params.get("dirname"));
                if (!dir.isDirectory()) {
                    return "rval=-26\n";
                }
                current = dir;
                break;
            case "fs_ls":
            case "fs_ls_new":
                if (current == null || !current.isDirectory()) {
                    return "rval=-26\n";
                }
                File[] entries = current.listFiles();
                Arrays.sort(entries);
                for (int i = 0; i < entries.length; i++) {
                    out.append("file").append(i + 1).append('=').append(entries[i].getName());
                    if (cmd.equals("fs_ls_new")) {
                        out.append(' ').append(entries[i].isFile() ? entries[i].length() : 0);
                    }
                    out.append('\n');
                }
                break;
            case "photo_start":
                state(1, 12, 12);
                takePhoto();
                state(0, 11, 11);
                break;
            case "photo_stop":
                state(1, 11, 11);
                break;
            case "video_start":
                state(0, 12, 9);
                break;
            case "video_stop":
                state(0, uiState == 10 ? 15 : 13, 11);
                break;
            case "data_start":
                if (gps == null && !sentences.isEmpty()) {
                    gps = new TimerTask() {
                        private int next = 0;

                        @Override
                        public void run() {
                            byte[] sentence = sentences.get(next++ % sentences.size()).getBytes(StandardCharsets.US_ASCII);
                            send(0, Arrays.copyOf(sentence, sentence.length + 4));
                        }
                    };
                    timer.schedule(gps, 0, 1000);
                }
                break;
            case "data_stop":
                if (gps != null) {
                    gps.cancel();
                    gps = null;
                }
                break;
            default:
                return "rval=-13\n";
        }
        return out.append("cmd=").append(cmd).append('\n').toString();
    }

    /** Stores a setting, and does what the camera does for the ones that act. */
    private void set(String name, String value) throws IOException {
        settings.setProperty(name, value);
        switch (name) {
            case "95":
                if (current != null) {
                    new File(current, value).delete();
                }
                break;
            case "87":
                if (value.equals("133")) {
                    emptyFolder(card);
                }
                break;
            case "88":
                if (value.equals("0")) {
                    closeClients();
                }
                break;
            case "128":
                if (value.equals("6")) {
                    takePhoto();
                    state(0, 11, uiState);
                }
                break;
            case "clock":
                try {
                    clockOffset = new SimpleDateFormat(CLOCK).parse(value).getTime() - new Date().getTime();
                } catch (ParseException e) {
                    // the clock stays as it was
                }
                break;
            case "custom_mode":
                switch (value) {
                    case "1": state(1, 13, 13); break;
                    case "2": state(0, 16, 15); break;
                    case "3": state(1, 16, 16); break;
                    case "4": state(0, 14, 10); break;
                    case "5": state(0, 17, 11); break;
                    case "6": state(0, 19, 11); break;
                    default: break;
                }
                break;
            default:
                break;
        }
    }

    private void emptyFolder(File folder) {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                emptyFolder(file);
            } else {
                file.delete();
            }
        }
    }

    /** A photo: a new JPEG of what the lens sees, in DCIM/100MEDIA. */
    private void takePhoto() throws IOException {
        File folder = new File(card, "DCIM/100MEDIA");
        folder.mkdirs();
        int number = 1;
        while (new File(folder, String.format("IMG_%04d.jpg", number)).exists()) {
            number++;
        }
        Files.write(new File(folder, String.format("IMG_%04d.jpg", number)).toPath(), lensPicture());
    }

    /** What the lens sees now: a sky, the ground, and a sun that crosses the sky once a minute. */
    private byte[] lensPicture() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x90CAF9));
        g.fillRect(0, 0, 320, 160);
        g.setColor(new Color(0x558B2F));
        g.fillRect(0, 160, 320, 80);
        g.setColor(new Color(0xFFD54F));
        g.fillOval((int) (new Date().getTime() / 1000 % 60) * 5, 40, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }
}
