/*
 * Sends one DNS message to an upstream server over UDP. Only when that answer has the truncation
 * bit set does it repeat the query over TCP with a two-byte length prefix. Each socket goes to the
 * optional Protector before any traffic, and every answer must pass DnsPacket.validateAnswer
 * against the query. resolve puts a secondary server behind this.
 */
package com.calmetro.lglike;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

final class DnsTransport {
  /**
   * Returning false aborts the exchange with DNS_PROTECT before anything is sent.
   */
  interface Protector { boolean udp(DatagramSocket s); boolean tcp(Socket s); }
  static byte[]exchange(String server,int port,byte[]packet,Protector protect)throws IOException{
    byte[]response;
    try(DatagramSocket s=new DatagramSocket()){
      if(protect!=null&&!protect.udp(s))throw new IOException("DNS_PROTECT");
      // The 2500 ms timeout bounds the wait for a reply. Connecting the UDP socket makes receive
      // accept datagrams only from that server.
      s.setSoTimeout(2500);s.connect(route(server,port));s.send(new DatagramPacket(packet,packet.length));
      byte[]b=new byte[DnsPacket.MAX_DNS];DatagramPacket p=new DatagramPacket(b,b.length);s.receive(p);
      response=Arrays.copyOf(b,p.getLength());DnsPacket.validateAnswer(packet,response);
    }
    // Retry over TCP only when the UDP answer is truncated.
    if((response[2]&2)==0)return response;
    try(Socket s=new Socket()){
      if(protect!=null&&!protect.tcp(s))throw new IOException("DNS_PROTECT");
      s.connect(route(server,port),2500);s.setSoTimeout(2500);
      DataOutputStream out=new DataOutputStream(s.getOutputStream());
      // TCP DNS prefixes the message with its length as an unsigned 16-bit value.
      out.writeShort(packet.length);out.write(packet);out.flush();
      DataInputStream in=new DataInputStream(s.getInputStream());
      // The prefix is checked before allocating; anything shorter than a minimal one-question
      // message or over MAX_DNS is refused.
      int len=in.readUnsignedShort();if(len>DnsPacket.MAX_DNS||len<17)throw new IOException("DNS_SIZE");
      byte[]body=new byte[len];in.readFully(body);DnsPacket.validateAnswer(packet,body);
      // A TCP answer still marked truncated is refused instead of being returned in part.
      if((body[2]&2)!=0)throw new IOException("DNS_TRUNCATED");return body;
    }
  }
  /**
   * Off a device the resolvers cannot be reached: the system property kdd.dns.route, unset on
   * devices, points address-and-port pairs at this machine, as "8.8.8.8:53=127.0.0.1:5301,...".
   */
  static InetSocketAddress route(String server,int port)throws IOException{
    for(String pair:System.getProperty("kdd.dns.route","").split(",")){String[]p=pair.split("[=:]");if(p.length==4&&p[0].equals(server)&&p[1].equals(String.valueOf(port)))return new InetSocketAddress(InetAddress.getByName(p[2]),Integer.parseInt(p[3]));}
    return new InetSocketAddress(InetAddress.getByName(server),port);
  }
  // Falls back to the secondary server when the primary fails.
  static byte[]resolve(DnsConfig c,byte[]packet,Protector protect)throws IOException{
    try{return exchange(c.primary,53,packet,protect);}
    catch(IOException e){if(c.secondary.isEmpty()||c.secondary.equals(c.primary))throw e;}
    return exchange(c.secondary,53,packet,protect);
  }
}
