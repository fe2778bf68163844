/*
 * Stand-in for the WireGuard tunnel device: GoBackend's native library can't load under
 * Robolectric, so this shadow keeps each tunnel's state and talks to the peer itself. While a
 * tunnel is up it sends the peer's endpoint a datagram carrying the interface's public key; a
 * handshake, and bytes, count only once the endpoint answers with the peer's public key.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    private static final Map<String, Device> tunnels = new ConcurrentHashMap<>();

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State now = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = now == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        // A tunnel that is already up and asked to go up again keeps its old config, and several
        // tunnels can be up at once. GoBackend brings down whichever tunnel is current before
        // going up, and applies a new config to a tunnel that is already up.
        if (state == now) return now;
        if (state == Tunnel.State.UP) {
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            tunnels.put(tunnel.getName(), new Device(config));
        } else {
            tunnels.remove(tunnel.getName()).close();
        }
        tunnel.onStateChange(state);
        return state;
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        return tunnels.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Implementation
    protected Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = new Statistics();
        Device device = tunnels.get(tunnel.getName());
        if (device != null)
            statistics.add(device.peer.getPublicKey(), device.rx, device.tx, device.handshake);
        return statistics;
    }

    @Resetter
    public static void reset() {
        for (Device device : tunnels.values()) device.close();
        tunnels.clear();
    }

    private static final class Device extends Thread {
        final Peer peer;
        final byte[] hello;
        final DatagramSocket socket;
        volatile long rx, tx, handshake;

        Device(Config config) throws Exception {
            // Only the first peer is dialled and reported by getStatistics, whereas GoBackend
            // serves every peer in the config.
            peer = config.getPeers().get(0);
            hello = config.getInterface().getKeyPair().getPublicKey().toBase64().getBytes(StandardCharsets.US_ASCII);
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            InetEndpoint endpoint = peer.getEndpoint().get();
            String expected = peer.getPublicKey().toBase64();
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    socket.send(new DatagramPacket(hello, hello.length,
                            InetAddress.getByName(endpoint.getHost()), endpoint.getPort()));
                    tx += hello.length;
                    DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                    socket.receive(answer);
                    if (new String(buffer, 0, answer.getLength(), StandardCharsets.US_ASCII).equals(expected)) {
                        rx += answer.getLength();
                        handshake = System.currentTimeMillis();
                        Thread.sleep(peer.getPersistentKeepalive().orElse(25) * 1000L);
                    }
                } catch (SocketTimeoutException silent) {
                    // No answer yet: try again.
                } catch (Exception closed) {
                    return;
                }
            }
        }

        void close() {
            socket.close();
            interrupt();
        }
    }
}
