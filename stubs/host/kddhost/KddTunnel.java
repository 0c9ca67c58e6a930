/*
 * Stand-in for the VPN tunnel device, which has no host here (Robolectric's Builder cannot add
 * addresses and establish() gives null). Its descriptor is one end of a pair of connected
 * loopback UDP sockets, so each read or write carries one whole IP packet, as a tun device does;
 * a run or test holds the other end through current(): write() puts a packet into the tunnel and
 * read() takes the next one that the app wrote. The app's own sockets reach the tunnel's DNS
 * address as the kernel would route them: where kdd.dns.route points 198.18.0.2:53 at a port of
 * this machine, the tunnel listens there, wraps each datagram in an IPv4/UDP packet from
 * 198.18.0.1 and hands the reply back. TunnelOs makes Os.poll and Os.close see the descriptor.
 */
package kddhost;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class KddTunnel {
    private static volatile KddTunnel current;
    public final List<String> addresses, routes, dnsServers, applications;
    final FileDescriptor descriptor;
    private final int number;
    final Selector selector;
    private final DatagramChannel device, service;
    private final DatagramSocket relay;
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    private final Map<Integer, java.net.SocketAddress> clients = new ConcurrentHashMap<>();
    private volatile boolean closed;

    private KddTunnel(List<String> addresses, List<String> routes, List<String> dnsServers, List<String> applications) throws Exception {
        this.applications = new ArrayList<>(applications);
        this.addresses = new ArrayList<>(addresses);
        this.routes = new ArrayList<>(routes);
        this.dnsServers = new ArrayList<>(dnsServers);
        device = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        service = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        device.connect(service.getLocalAddress());
        service.connect(device.getLocalAddress());
        service.configureBlocking(false);
        selector = Selector.open();
        service.register(selector, SelectionKey.OP_READ);
        Field field = service.getClass().getDeclaredField("fd");
        field.setAccessible(true);
        descriptor = (FileDescriptor) field.get(service);
        number = number(descriptor);
        int dnsPort = dnsPort();
        relay = dnsPort > 0 ? new DatagramSocket(dnsPort, InetAddress.getByName("127.0.0.1")) : null;
        thread("KddTunnelDevice", this::fromApp);
        if (relay != null) thread("KddTunnelRelay", this::toApp);
    }

    static synchronized ParcelFileDescriptor establish(List<String> addresses, List<String> routes, List<String> dns, List<String> applications) throws Exception {
        if (current != null) current.shutdown();
        current = new KddTunnel(addresses, routes, dns, applications);
        TunnelOs.install();
        return new ParcelFileDescriptor(current.descriptor);
    }

    /** The tunnel last established, open or closed. */
    public static KddTunnel current() { return current; }

    /** The tunnel whose descriptor this is; the host may hand on a copy of the descriptor object when it closes it. */
    static KddTunnel of(FileDescriptor descriptor) {
        KddTunnel tunnel = current;
        return tunnel != null && descriptor != null && tunnel.number == number(descriptor) ? tunnel : null;
    }

    private static int number(FileDescriptor descriptor) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(descriptor);
        } catch (Exception unreadable) {
            return -2;
        }
    }

    public boolean closed() { return closed; }

    /** Puts one IP packet into the tunnel, as the system would route it to the app. */
    public void write(byte[] packet) throws IOException { device.write(ByteBuffer.wrap(packet)); }

    /** The next IP packet that the app wrote into the tunnel, or null after the timeout. */
    public byte[] read(long timeoutMs) throws InterruptedException { return written.poll(timeoutMs, TimeUnit.MILLISECONDS); }

    synchronized void shutdown() {
        if (closed) return;
        closed = true;
        try { selector.close(); service.close(); device.close(); } catch (IOException ignored) {}
        if (relay != null) relay.close();
    }

    private void fromApp() {
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        while (!closed) {
            try {
                buffer.clear();
                device.receive(buffer);
                byte[] packet = Arrays.copyOf(buffer.array(), buffer.position());
                int header = (packet[0] & 15) * 4;
                java.net.SocketAddress client = packet.length > header + 8 && packet[9] == 17 ? clients.get(u16(packet, header + 2)) : null;
                if (client != null) relay.send(new DatagramPacket(packet, header + 8, packet.length - header - 8, client));
                else written.add(packet);
            } catch (Exception stopped) { return; }
        }
    }

    private void toApp() {
        byte[] buffer = new byte[65536];
        while (!closed) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                relay.receive(datagram);
                int port = ((InetSocketAddress) datagram.getSocketAddress()).getPort();
                clients.put(port, datagram.getSocketAddress());
                write(ipv4(port, Arrays.copyOf(buffer, datagram.getLength())));
            } catch (Exception stopped) { return; }
        }
    }

    /** An IPv4/UDP packet from 198.18.0.1:port to 198.18.0.2:53; UDP checksum 0 means none. */
    public static byte[] ipv4(int port, byte[] payload) {
        byte[] packet = new byte[28 + payload.length];
        packet[0] = 0x45;
        put16(packet, 2, packet.length);
        packet[8] = 64;
        packet[9] = 17;
        System.arraycopy(new byte[] {(byte) 198, 18, 0, 1, (byte) 198, 18, 0, 2}, 0, packet, 12, 8);
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += u16(packet, i);
        while ((sum >>> 16) != 0) sum = (sum & 65535) + (sum >>> 16);
        put16(packet, 10, ~sum & 65535);
        put16(packet, 20, port);
        put16(packet, 22, 53);
        put16(packet, 24, 8 + payload.length);
        System.arraycopy(payload, 0, packet, 28, payload.length);
        return packet;
    }

    private static int dnsPort() {
        for (String pair : System.getProperty("kdd.dns.route", "").split(",")) {
            String[] part = pair.split("[=:]");
            if (part.length == 4 && part[0].equals("198.18.0.2") && part[1].equals("53")) return Integer.parseInt(part[3]);
        }
        return 0;
    }

    private static int u16(byte[] b, int o) { return ((b[o] & 255) << 8) | (b[o + 1] & 255); }

    private static void put16(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 8);
        b[o + 1] = (byte) v;
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }
}
