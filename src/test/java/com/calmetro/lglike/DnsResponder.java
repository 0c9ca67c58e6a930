/*
 * Test helper: a small upstream resolver on 127.0.0.1, over UDP and TCP on one port. It answers
 * an A query for a name it was given with that address, any other name with NXDOMAIN; truncate
 * makes its UDP answers truncated (the TCP ones stay whole), mismatch answers another id.
 */
package com.calmetro.lglike;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class DnsResponder implements AutoCloseable {
  final DatagramSocket udp;
  final ServerSocket tcp;
  final int port;
  final Map<String,String> names;
  final AtomicInteger udpQueries=new AtomicInteger(),tcpQueries=new AtomicInteger();
  volatile boolean truncate,mismatch;

  DnsResponder(Map<String,String> names) throws Exception {
    this.names=names;
    InetAddress loopback=InetAddress.getByName("127.0.0.1");
    udp=new DatagramSocket(0,loopback);
    port=udp.getLocalPort();
    // Binds TCP to the port number the UDP socket was given, so one port serves both transports; 5
    // is the accept backlog.
    tcp=new ServerSocket(port,5,loopback);
    // Each loop runs until close; every exception, including the one close causes in receive or
    // accept, is swallowed and the loop checks the socket again.
    daemon(()->{ while (!udp.isClosed()) try {
      DatagramPacket in=new DatagramPacket(new byte[4096],4096);udp.receive(in);udpQueries.incrementAndGet();
      byte[] out=answer(Arrays.copyOf(in.getData(),in.getLength()),truncate);
      udp.send(new DatagramPacket(out,out.length,in.getSocketAddress()));
    } catch (Exception stop) {} });
    // One query per connection, with the two-byte length prefix that DNS over TCP uses; TCP
    // answers are never truncated.
    daemon(()->{ while (!tcp.isClosed()) try (Socket s=tcp.accept()) {
      DataInputStream in=new DataInputStream(s.getInputStream());byte[] query=new byte[in.readUnsignedShort()];in.readFully(query);tcpQueries.incrementAndGet();
      byte[] out=answer(query,false);DataOutputStream o=new DataOutputStream(s.getOutputStream());o.writeShort(out.length);o.write(out);o.flush();
    } catch (Exception stop) {} });
  }

  byte[] answer(byte[] query,boolean truncated) throws Exception {
    int end=DnsPacket.questionEnd(query,false);
    StringBuilder name=new StringBuilder();
    // Reads length-prefixed labels from offset 12 up to the zero byte and joins them with dots: 1
    // 'a' 3 'kdd' 7 'example' 0 gives a.kdd.example. Compressed names are not followed.
    for (int at=12; query[at]!=0; at+=query[at]+1) name.append(name.length()>0?".":"").append(new String(query,at+1,query[at],"US-ASCII"));
    String address=names.get(name.toString());
    // A truncated answer carries no record even for a known name, which is what makes the client
    // retry over TCP.
    boolean answered=address!=null&&!truncated;
    // The reply reuses the query up to the end of its question and adds 16 bytes for one answer: a
    // 12-byte record header whose name refers to the question at offset 12, then the four address
    // bytes.
    byte[] out=Arrays.copyOf(query,end+(answered?16:0));
    // Sets the response bit, keeps the query's recursion-desired bit, and adds the truncation bit
    // when asked; in the fourth byte the response code is 3 (NXDOMAIN) for an unknown name.
    out[2]=(byte)(0x80|(query[2]&1)|(truncated?2:0));out[3]=(byte)(0x80|(address==null?3:0));
    if (mismatch) DnsPacket.put16(out,0,DnsPacket.u16(query,0)+1);
    DnsPacket.put16(out,6,answered?1:0);
    if (answered) {
      byte[] record={(byte)0xc0,12,0,1,0,1,0,0,0,60,0,4};
      System.arraycopy(record,0,out,end,12);
      System.arraycopy(InetAddress.getByName(address).getAddress(),0,out,end+12,4);
    }
    return out;
  }

  static void daemon(Runnable body) { Thread t=new Thread(body);t.setDaemon(true);t.start(); }

  /**
   * Binds a free loopback port and releases it at once, giving a port number with nothing
   * listening on it.
   */
  static int freePort() throws Exception { try (DatagramSocket s=new DatagramSocket(0,InetAddress.getByName("127.0.0.1"))) { return s.getLocalPort(); } }

  @Override public void close() throws Exception { udp.close();tcp.close(); }
}
