/*
 * Searches a port range for one that can currently be bound over TCP or UDP, either scanning
 * upward from the low end or probing random ports. Each probe opens and then closes a socket
 * through the Protocol enum, so a port reported free may be taken again before the caller binds
 * it. Both searches throw IllegalStateException when they give up.
 */
package com.dalmeria.cattorrent.io;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.DatagramChannel;
import java.util.Random;

import javax.net.ServerSocketFactory;

public class PortFinder {

  private static final Random random = new Random(System.currentTimeMillis());

  public static int findFirstTcpPort(int fromPort, int toPort) {
    return findFirstAvailable(Protocol.TCP, fromPort, toPort);
  }

  public static int findFirstUdpPort(int fromPort, int toPort) {
    return findFirstAvailable(Protocol.UDP, fromPort, toPort);
  }

  public static int findRandomTcpPort(int fromPort, int toPort) {
    return findRandomAvailable(Protocol.TCP, fromPort, toPort);
  }

  public static int findRandomUdpPort(int fromPort, int toPort) {
    return findRandomAvailable(Protocol.UDP, fromPort, toPort);
  }

  private static int findFirstAvailable(Protocol protocol, int fromPort, int toPort) {
    // The range is inclusive: for [6881, 6889] maxTries is 8, so the scan probes 6881 through
    // 6889, nine ports, before throwing.
    int maxTries = toPort - fromPort;
    // Start from the beginning.
    int num = 0;
    int nextPort = fromPort + num;
    while (!protocol.isAvailable(nextPort)) {
      if (++num > maxTries) {
        throw new IllegalStateException(
            String.format("Could not find an available %s port in the range [%d, %d] after %d attempts", protocol.name(), fromPort, toPort, num));
      }
      nextPort = fromPort + num;
    }
    return nextPort;
  }

  private static int findRandomAvailable(Protocol protocol, int fromPort, int toPort) {
    int maxTries = toPort - fromPort;
    int num = 0;
    // Makes only maxTries draws, each uniform over the inclusive range and possibly repeating a
    // port, so some ports may never be probed; when fromPort equals toPort no draw is made and it
    // throws at once.
    while (++num <= maxTries) {
      int nextPort = random.nextInt(maxTries + 1) + fromPort;
      if (protocol.isAvailable(nextPort)) {
        return nextPort;
      }
    }
    throw new IllegalStateException(
        String.format("Could not find an available %s port in the range [%d, %d] after %d attempts", protocol.name(), fromPort, toPort, num));
  }

  enum Protocol {
    TCP {
      @Override
      boolean isAvailable(int port) {
        try (ServerSocket ss = ServerSocketFactory.getDefault()
            .createServerSocket(port, 1)) {
          return ss.isBound();
        } catch (Exception e) {
          e.printStackTrace();
        }
        return false;
      }
    },
    UDP {
      @Override
      boolean isAvailable(int port) {
        try (DatagramChannel channel = DatagramChannel.open(); DatagramSocket ds = channel.socket()) {
          ds.setReuseAddress(true);
          ds.bind(new InetSocketAddress(port));
          return true;
        } catch (Exception e) {
          e.printStackTrace();
        }
        return false;
      }
    };

    abstract boolean isAvailable(int port);
  }
}
