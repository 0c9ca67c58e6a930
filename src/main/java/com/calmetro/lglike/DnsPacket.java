package com.calmetro.lglike;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class DnsPacket {
  static final int MAX_DNS = 32739;
  final byte[] packet; final int header; final byte[] query;
  private DnsPacket(byte[] p,int h,byte[]q){packet=p;header=h;query=q;}
  static int u16(byte[]b,int o){return((b[o]&255)<<8)|(b[o+1]&255);}
  /**
   * Writes only the low 16 bits of v big-endian; higher bits are silently dropped.
   */
  static void put16(byte[]b,int o,int v){b[o]=(byte)(v>>>8);b[o+1]=(byte)v;}
  static DnsPacket parse(byte[]b,int n)throws IOException{
    // 40 bytes is the smallest packet that can hold a 20-byte IPv4 header, an 8-byte UDP header
    // and a 12-byte DNS header, and the version nibble must be 4.
    if(n<40||n>b.length||(b[0]&240)!=64)throw new IOException("IP");
    int h=(b[0]&15)*4,t=u16(b,2);
    // The header length is the IHL nibble times 4. The total length must equal the bytes read and
    // the protocol must be UDP (17). Masking with 16383 covers the more-fragments bit and the
    // offset, so fragments are dropped.
    if(h<20||t!=n||t<h+20||(b[9]&255)!=17||(u16(b,6)&16383)!=0)throw new IOException("IP");
    if((b[16]&255)!=198||(b[17]&255)!=18||b[18]!=0||b[19]!=2||u16(b,h+2)!=53||u16(b,h+4)!=t-h)throw new IOException("ROUTE");
    // The DNS message starts after the 8-byte UDP header and is checked here, so reply can rely on
    // a well-formed query.
    byte[]q=Arrays.copyOfRange(b,h+8,t);questionEnd(q,false);return new DnsPacket(Arrays.copyOf(b,n),h,q);
  }
  /**
   * Returns the offset just past the one question; for example.com the name encodes to 13 bytes,
   * so it ends at 12+13+4=29.
   */
  static int questionEnd(byte[]x,boolean response)throws IOException{
    // 17 bytes is a 12-byte header plus the root label plus type and class; the opcode must be 0,
    // QR must match response, and the question count must be exactly 1.
    if(x.length<17||x.length>MAX_DNS||(x[2]&120)!=0||(((x[2]&128)!=0)!=response)||u16(x,4)!=1)throw new IOException("DNS");
    // Labels are at most 63 bytes and the encoded name at most 254. A compression pointer's first
    // byte exceeds 63, so it is rejected too.
    int p=12,name=0;while(true){if(p>=x.length)throw new IOException("DNS");int l=x[p++]&255;if(l==0)break;if(l>63||p+l>=x.length||(name+=l+1)>254)throw new IOException("DNS");p+=l;}
    // Only class 1 (IN) passes; the query type is not checked.
    if(p+4>x.length||u16(x,p+2)!=1)throw new IOException("DNS");return p+4;
  }
  static void validateAnswer(byte[]q,byte[]a)throws IOException{
    int qe=questionEnd(q,false),ae=questionEnd(a,true);
    // Same ID and a byte-identical question section are required, so an answer for another name or
    // transaction is refused.
    if(u16(q,0)!=u16(a,0)||qe!=ae||!Arrays.equals(Arrays.copyOfRange(q,12,qe),Arrays.copyOfRange(a,12,qe)))throw new IOException("DNS_MISMATCH");
  }
  /**
   * Keeps only header and question: QR set, RD copied from the query, opcode cleared, and 0x82
   * sets RA with RCODE 2 (server failure). All record counts after the question count are zeroed.
   */
  static byte[]failure(byte[]query)throws IOException{byte[]a=Arrays.copyOf(query,questionEnd(query,false));a[2]=(byte)(0x80|(query[2]&1));a[3]=(byte)0x82;for(int i=6;i<12;i++)a[i]=0;return a;}
  byte[]reply(byte[]answer)throws IOException{
    validateAnswer(query,answer);
    // A fixed 20-byte header (0x45) puts the payload at offset 28; TTL is 64 and the protocol is
    // UDP.
    int total=28+answer.length;byte[]out=new byte[total];out[0]=0x45;out[8]=64;out[9]=17;put16(out,2,total);
    // The IP identification is copied and the source and destination addresses are swapped.
    out[4]=packet[4];out[5]=packet[5];System.arraycopy(packet,16,out,12,4);System.arraycopy(packet,12,out,16,4);
    put16(out,20,53);put16(out,22,u16(packet,header));put16(out,24,8+answer.length);System.arraycopy(answer,0,out,28,answer.length);
    // The header checksum field is still zero in the fresh array when it is summed.
    put16(out,10,checksum(out,0,20,0));
    // UDP pseudo-header: protocol, UDP length, then source and destination addresses
    int sum=17+8+answer.length;for(int i=12;i<20;i+=2)sum+=u16(out,i);
    // A computed UDP checksum of 0 is sent as 65535, because zero in that field means no checksum.
    int u=checksum(out,20,8+answer.length,sum);put16(out,26,u==0?65535:u);return out;
  }
  /**
   * Adds big-endian 16-bit words to the starting sum, pads an odd last byte with zero and folds
   * carries back in.
   */
  static int checksum(byte[]b,int o,int n,int sum){
    for(int i=0;i<n;i+=2)sum+=((b[o+i]&255)<<8)+(i+1<n?(b[o+i+1]&255):0);
    while((sum>>>16)!=0)sum=(sum&65535)+(sum>>>16);return(~sum)&65535;
  }
  static byte[]query(String name,int id)throws IOException{
    // Needs at least two dot-separated labels of letters, digits and hyphens; the header sets RD
    // and one question, and the tail is the root label, type A and class IN.
    if(name==null||name.length()>253||!name.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+"))throw new IOException("DNS_HOST");
    ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]h=new byte[12];put16(h,0,id);h[2]=1;h[5]=1;out.write(h);
    for(String label:name.split("\\.")){if(label.length()>63||label.startsWith("-")||label.endsWith("-"))throw new IOException("DNS_HOST");out.write(label.length());out.write(label.getBytes(StandardCharsets.US_ASCII));}
    out.write(new byte[]{0,0,1,0,1});return out.toByteArray();
  }
}
