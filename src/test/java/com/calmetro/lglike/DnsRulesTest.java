/*
 * Checks the DNS building blocks without the service: DnsConfig's validation of modes and
 * addresses, DnsPacket's parsing of one tunnelled IPv4/UDP query and the failure and reply packets
 * it builds, and DnsTransport's exchange with two local DnsResponder upstreams. The kdd.dns.route
 * property redirects public resolver addresses to those responders and is cleared after each test.
 */
package com.calmetro.lglike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import kddhost.KddTunnel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsRulesTest {
  @After public void unroute() { System.clearProperty("kdd.dns.route"); }

  /**
   * fail throws an AssertionError that catch (Exception) lets through, so an accepted input fails
   * the test, while a refusal must carry exactly the expected code.
   */
  private static void refused(String code,ThrowingRunnable body) {
    try { body.run();fail("accepted, expected "+code); } catch (Exception e) { assertEquals(code,e.getMessage()); }
  }
  interface ThrowingRunnable { void run() throws Exception; }

  @Test public void configRefusesBadModesAndAddressesAndNormalises() throws Exception {
    assertEquals("9.9.9.9",new DnsConfig("custom","009.09.9.9"," ").primary);
    assertEquals("",new DnsConfig("custom","1.2.3.4",null).secondary);
    // The google mode supplies its own secondary even when a primary is given.
    assertEquals("8.8.4.4",DnsConfig.parse(new JSONObject("{\"mode\":\"google\",\"primary\":\"1.2.3.4\"}")).secondary);
    refused("DNS_CONFIG",()->new DnsConfig("opendns","",""));
    for (String bad:new String[]{"256.1.1.1","0.1.2.3","127.0.0.1","224.0.0.1","198.018.0.002","1.2.3"})
      refused("DNS_ADDRESS",()->new DnsConfig("custom",bad,""));
    refused("DNS_ADDRESS",()->new DnsConfig("custom","1.1.1.1","300.1.1.1"));
  }

  /**
   * A query with id 9 wrapped as IPv4/UDP from port 40000; the offsets below assume a 20-byte IPv4
   * and an 8-byte UDP header, so the DNS message starts at 28.
   */
  private static byte[] packet() throws Exception { return KddTunnel.ipv4(40000,DnsPacket.query("videos.kdd.example",9)); }

  @Test public void parseRefusesWhatIsNotOneRoutedQuery() throws Exception {
    DnsPacket ok=DnsPacket.parse(packet(),packet().length);
    assertEquals(9,DnsPacket.u16(ok.query,0));
    // Each copy breaks one rule: version 6 in the first byte, the more-fragments flag, protocol 6
    // (TCP), another destination address, destination port 5353, two questions, and a compression
    // pointer as the first byte of the question name.
    byte[] v6=packet();v6[0]=0x65;
    refused("IP",()->DnsPacket.parse(v6,v6.length));
    byte[] fragment=packet();fragment[6]=0x20;
    refused("IP",()->DnsPacket.parse(fragment,fragment.length));
    byte[] tcp=packet();tcp[9]=6;
    refused("IP",()->DnsPacket.parse(tcp,tcp.length));
    byte[] elsewhere=packet();elsewhere[19]=3;
    refused("ROUTE",()->DnsPacket.parse(elsewhere,elsewhere.length));
    byte[] port=packet();DnsPacket.put16(port,22,5353);
    refused("ROUTE",()->DnsPacket.parse(port,port.length));
    byte[] two=packet();two[28+5]=2;
    refused("DNS",()->DnsPacket.parse(two,two.length));
    byte[] pointer=packet();pointer[28+12]=(byte)0xc0;
    refused("DNS",()->DnsPacket.parse(pointer,pointer.length));
    refused("DNS_HOST",()->DnsPacket.query("-bad.example",1));
  }

  @Test public void failureAndReplyAnswerTheQuery() throws Exception {
    DnsPacket packet=DnsPacket.parse(packet(),packet().length);
    byte[] failure=DnsPacket.failure(packet.query);
    // The failure keeps the query's recursion-desired bit and answers with response code 2
    // (SERVFAIL), at the query's length, so it carries no records.
    assertEquals(0x81,failure[2]&255);
    assertEquals(0x82,failure[3]&255);
    assertEquals(packet.query.length,failure.length);
    byte[] reply=packet.reply(failure);
    // The reply's IPv4 total length must equal its real length, and it keeps the identification
    // bytes of the query's packet.
    assertEquals(reply.length,DnsPacket.u16(reply,2));
    assertArrayEquals(Arrays.copyOfRange(packet.packet,4,6),Arrays.copyOfRange(reply,4,6));
    byte[] other=DnsPacket.failure(DnsPacket.query("other.kdd.example",9));
    // Same id 9 but another question, so the reply check looks beyond the id.
    refused("DNS_MISMATCH",()->packet.reply(other));
  }

  @Test public void transportRetriesTruncatedOverTcpAndFallsBackToTheSecondary() throws Exception {
    try (DnsResponder primary=new DnsResponder(Map.of("a.kdd.example","192.0.2.1"));
         DnsResponder secondary=new DnsResponder(Map.of("a.kdd.example","192.0.2.2"))) {
      // Sends Cloudflare's two addresses to the two local responders, so the last answer byte, 1
      // or 2, shows which upstream answered.
      System.setProperty("kdd.dns.route","1.1.1.1:53=127.0.0.1:"+primary.port+",1.0.0.1:53=127.0.0.1:"+secondary.port);
      DnsConfig config=new DnsConfig("cloudflare","","");
      primary.truncate=true;
      // The truncated UDP answer makes the transport ask the primary once more over TCP, and that
      // answer holds one record.
      byte[] answer=DnsTransport.resolve(config,DnsPacket.query("a.kdd.example",3),null);
      assertEquals(1,primary.tcpQueries.get());
      assertEquals(1,DnsPacket.u16(answer,6));
      assertEquals(1,answer[answer.length-1]);
      primary.truncate=false;primary.mismatch=true;
      refused("DNS_MISMATCH",()->DnsTransport.exchange("1.1.1.1",53,DnsPacket.query("a.kdd.example",4),null));
      // With the primary answering the wrong id, resolve falls back to the secondary, whose
      // address ends in 2.
      answer=DnsTransport.resolve(config,DnsPacket.query("a.kdd.example",5),null);
      assertEquals(2,answer[answer.length-1]);
      // A protector that refuses both sockets makes exchange fail with DNS_PROTECT.
      refused("DNS_PROTECT",()->DnsTransport.exchange("1.0.0.1",53,DnsPacket.query("a.kdd.example",6),new DnsTransport.Protector(){
        public boolean udp(java.net.DatagramSocket s){return false;} public boolean tcp(java.net.Socket s){return false;}}));
    }
  }
}
