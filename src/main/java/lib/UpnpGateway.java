package lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Discovers one UPnP gateway over SSDP on a single interface, then keeps its control URL and
 * service type for later SOAP calls; run on its own daemon thread via start().
 */
final class UpnpGateway implements Runnable{

	private final UpnpPortMapper config;
	private final NetworkInterface networkInterface;
	private final Inet4Address localAddress;
	private final InetSocketAddress multicastGroup, ssdpEndpoint;
	/**
	 * Set by run only after result is assigned, just before releaseLock.
	 */
	boolean finished=false;
	private final String ssdpHostHeader;
	private final String searchTarget;
	private URL controlUrl;
	private String serviceType;
	/**
	 * Stays at this value until discover returns; only meaningful once finished is true.
	 */
	int result = -122;
	
	UpnpGateway(UpnpPortMapper config,NetworkInterface networkInterface,Inet4Address localAddress,String stName)
		throws UnknownHostException{
		super();
		this.config=config;
		this.networkInterface=networkInterface;
		this.localAddress=localAddress;
		// SSDP requests go to the discovery address (the multicast group on port 1900 unless the
		// setting names another); the group address with port 0 is used only for join and leave.
		this.ssdpEndpoint=config.ssdpEndpoint;
		this.multicastGroup=new InetSocketAddress(ssdpEndpoint.getAddress(),0);
		// Group address a with port 1900 gives the HOST value "a:1900".
		this.ssdpHostHeader=ssdpEndpoint.getHostString()+":"+ssdpEndpoint.getPort();
		this.searchTarget=stName;
	}
	
	private HttpURLConnection openConnection(URL url)throws IOException{
		// The gateway is reached directly; any system proxy setting is ignored.
		HttpURLConnection huc=(HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
		// config.timeout, in ms, bounds both connect and each read.
		huc.setConnectTimeout(config.timeout);
		huc.setReadTimeout(config.timeout);
		// Redirects are not followed, so a 3xx reply reaches readResponse and is mapped to -1204.
		huc.setInstanceFollowRedirects(false);
		return huc;
	}
	
	/**
	 * Returns 0 for any 2xx status, -144 below 200 and -1204 from 300 up; the body is read fully
	 * either way and decoded into sb only when sb is non-null.
	 */
	private static int readResponse(HttpURLConnection huc,byte[] buffer,CharBuilder sb)throws IOException{
		int status=huc.getResponseCode();
		if(status<200)return -144;
		if(status>=300)return -1204;
		InputStream src=huc.getInputStream();
		try{
			if(null==sb)StreamUtils.drain(src,buffer);
			else{
				String enc=huc.getContentType(),s;
				int i;
				if(null!=enc){
					// Example: text/xml; charset="utf-8" leaves "utf-8" in quotes, and stripping
					// the quotes gives utf-8.
					i=enc.lastIndexOf("charset=");
					// Only a quoted charset value is used, the surrounding quotes stripped; an
					// unquoted or missing one falls back to UTF-8.
					if(i>=0&&(s=enc.substring(i+8)).length()>0&&'"'==s.charAt(0))enc=s.substring(1,s.length()-1);
					else enc=null;
				}
				if(TextScanner.isEmpty(enc))enc="UTF-8";
				while((i=src.read(buffer))>0)sb.appendString(new String(buffer,0,i,enc));
			}
		}finally{src.close();}
		return 0;
	}
	
	/**
	 * Needs controlUrl and serviceType, which are set only after discovery reached a matching
	 * service.
	 */
	final int soapCall(String action,String args,CharBuilder sb)throws IOException{
		// action and args go into the body unescaped, so args must already be valid XML;
		// addPortMapping escapes its text values.
		StringBuilder sb1=new StringBuilder();
		sb1.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
		   .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
		sb1.append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n")
		.append("<s:Body>\r\n").append("<u:").append(action).append(" xmlns:u=\"").append(this.serviceType)
			.append("\">\r\n")
			.append(args).append("\r\n")
			.append("</u:").append(action).append(">\r\n")
			.append("</s:Body>\r\n").append("</s:Envelope>\r\n");
		// Content-Length counts UTF-8 bytes, not chars, so it matches what is written.
		byte[] b2=sb1.toString().getBytes("UTF-8");
		HttpURLConnection huc=this.openConnection(this.controlUrl);
		huc.setRequestMethod("POST");
		huc.setRequestProperty("Content-Type","text/xml ; charset=utf-8");
		// Example: service type urn:schemas-upnp-org:service:WANIPConnection:1 with action
		// AddPortMapping gives that type, then #AddPortMapping.
		huc.setRequestProperty("Soapaction",this.serviceType+"#"+action);
		huc.setRequestProperty("Content-Length",String.valueOf(b2.length));
		huc.setDoOutput(true);
		OutputStream dst=huc.getOutputStream();
		try{
			dst.write(b2);
			dst.flush();
			// The request bytes are reused as the read buffer, so they must not be needed after
			// this point.
			return readResponse(huc,b2,sb);
		}finally{
			// The request stream is closed before the connection is dropped.
			dst.close();
			huc.disconnect();
		}
	}
	
	/**
	 * Accepts only a "200" status line, then scans headers for LOCATION; -1229 means "not usable",
	 * which makes discover wait for the next reply.
	 */
	private int parseSsdpResponse(DatagramPacket dp)throws IOException{
		// An empty datagram gives -1000, not -1229, so discover stops waiting and returns it.
		if(dp.getLength()==0)return -1000;
		ByteArraySource bais=new ByteArraySource(dp.getData(),dp.getOffset(),dp.getLength());
		InputStreamReader rdr=new InputStreamReader(bais.asInputStream(),"UTF-8");
		char[] cbuf=new char[4096];
		String s;
		int i, j;
		// The status code is the token between the first two spaces, e.g. 200 in "HTTP/1.1 200
		// OK". A line without a second space is rejected.
		if((i=(s=DataUtils.readLine(rdr,cbuf)).indexOf(' '))<0)
			return -1229;
		if((j=s.indexOf(' ',++i))<0)return -1229;
		if(!"200".equals(s.substring(i,j)))return -1229;
		while(true){
			// Reaching the blank line ends the headers without a colon and rejects the reply.
			if((i=(s=DataUtils.readLine(rdr,cbuf)).indexOf(':'))<0)return -1229;
			// The header name is compared case-insensitively but untrimmed, so a space before the
			// colon prevents a match.
			if(TextScanner.equalsIgnoreCaseNonNull("location",s.substring(0,i)))break;
		}
		// Only the first colon splits the line, so colons inside the URL survive; the value is
		// trimmed.
		return fetchDescription((s=s.substring(i+1).trim()));
	}
	
	private int discover(final String searchTarget) throws IOException{
		// Created unbound so that reuse-address is set before bind, where it takes effect.
		MulticastSocket ms=new MulticastSocket(null);
		ms.setReuseAddress(true);
		// Multicast TTL is taken from config.retries.
		ms.setTimeToLive(this.config.retries);
		// A receive that waits past this timeout throws out of discover; run then leaves result at
		// -122.
		ms.setSoTimeout(this.config.timeout);
		ms.setNetworkInterface(networkInterface);
		// The argument means disable, so false keeps loopback on. The socket's own M-SEARCH can
		// come back; its status token is "*", so it is rejected as -1229 and skipped.
		ms.setLoopbackMode(false);
		if(config.bindPort>0){
			// A non-positive bindPort binds an ephemeral port on the wildcard address.
			ms.bind(new InetSocketAddress(this.config.bindPort));
		}else ms.bind(null);
		// A unicast discovery address (a stand-in gateway on loopback) has no group to join.
		final boolean multicast=this.ssdpEndpoint.getAddress().isMulticastAddress();
		if(multicast)ms.joinGroup(this.multicastGroup,this.networkInterface);
		StringBuilder sb1=new StringBuilder();
		// MX 3 lets devices spread replies over up to 3 seconds, so a timeout below that can end
		// the search before a slow reply.
		sb1.append("M-SEARCH * HTTP/1.1\r\nHOST: ").append(this.ssdpHostHeader)
			.append("\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ").append(searchTarget).append("\r\n\r\n");
		String query=sb1.toString();
		int i;
		try{
			// One byte per char; the query is built from ASCII text plus the search target.
			byte[] buf=new byte[query.length()];
			DataUtils.writeStringBytes(query,buf);
			DatagramPacket dp=new DatagramPacket(buf,buf.length,this.ssdpEndpoint);
			ms.send(dp);
			// A reply longer than 8192 bytes is truncated to the buffer.
			buf=new byte[8192];
			dp=new DatagramPacket(buf,8192);
			// keep listening until a response is not rejected as unusable
			do{
				ms.receive(dp);
			}while(-1229==(i=parseSsdpResponse(dp)));
		}finally{
			// The group is left only if it was joined, and before the socket closes.
			if(multicast)ms.leaveGroup(this.multicastGroup,this.networkInterface);
			ms.close();
		}
		return i;
	}

	/**
	 * Needs a WAN device followed by a WAN connection device, then the first WAN IP or PPP
	 * connection service with a controlurl.
	 */
	private int parseDevice(FilteredTokenReader h,String location,String baseUrl) throws IOException{
		int i;
		if(h.skipUntilEitherMatch("modeldescription",null,null,"devicelist",null,null,"device",null,null)){
			if(4==h.delegate.read()){
				// consume the model description text
				h.delegate.getText();
			}
		}
		if(0!=(i=matchElement(h,"devicetype","urn:schemas-upnp-org:device:wandevice:1")))return i;
		if(0!=(i=matchElement(h,"devicetype","urn:schemas-upnp-org:device:wanconnectiondevice:1")))return i;
		while(h.skipTo("servicetype")){
			if(4==h.delegate.read()){
				String s=h.delegate.getText();
				if(TextScanner.equalsIgnoreCaseNonNull("urn:schemas-upnp-org:service:wanipconnection:1",s)||
					TextScanner.equalsIgnoreCaseNonNull("urn:schemas-upnp-org:service:wanpppconnection:1",s)){
					// Kept as written in the document; it becomes the xmlns and Soapaction value
					// of every call.
					this.serviceType=s;
					while(true){
						if(h.skipTo("controlurl")){
							if(4 != h.delegate.read())return -1229;
							if(null==(s=h.delegate.getText()))return -1000;
							s=s.trim();
							// A relative control URL resolves against URLBase when that is
							// absolute, else against the description location (a relative
							// URLBase is first resolved against the location).
							if(Url.isAbsolute(s))
								this.controlUrl=new URL(s);
							else if (baseUrl == null)
								this.controlUrl = new URL(Url.resolve(new Url(location), s)
											.toString());
							else if (Url.isAbsolute(baseUrl))
								this.controlUrl = new URL(Url.resolve(new Url(baseUrl), s)
											.toString());
							else this.controlUrl=new URL(Url.resolve(Url.resolve(new Url(location),
								baseUrl),s).toString());
							return 0;
						}else return -1229;
					}
				}
			}
			h.skipUntilMatch("servicetype",null,null);
		}
		return -1229;
	}

	private int fetchDescription(String location)throws IOException{
		URL url=new URL(location);
		HttpURLConnection huc=this.openConnection(url);
		// Any status above 200, redirects included, ends discovery with -1204.
		if(huc.getResponseCode()>200){
			huc.disconnect();
			return -1204;
		}
		CharsetDetectingReader rdr=new CharsetDetectingReader(huc.getInputStream(),"UTF-8");
		FilteredTokenReader h=new FilteredTokenReader(rdr);
		String baseUrl=null;
		try{
			// URLBase, when present, comes before the device element, so it is read first.
			if(h.skipUntilEitherMatch("urlbase",null,null,"device",null,null,null,null,null)){
				if(4==h.delegate.read())baseUrl=h.delegate.getText();
				// Once URLBase has been read, a device element must still follow, else -1229.
				if(!h.skipTo("device"))return -1229;
			}
			while(true){
				if(h.skipTo("devicetype")){
					// The device type is trimmed and compared case-insensitively.
					if(4==h.delegate.read()&&TextScanner.equalsIgnoreCaseNonNull(
						"urn:schemas-upnp-org:device:internetgatewaydevice:1",h.delegate.getText().trim())){
						// The first gateway device decides; if parseDevice fails, no further
						// gateway device is looked for.
						return parseDevice(h,location,baseUrl);
					}else h.skipUntilMatch("devicetype",null,null);
				}else if(!h.skipTo("device"))return -1229;
			}
		}finally{h.close();huc.disconnect();}
	}
	
	private static int matchElement(FilteredTokenReader h,String p1,String p2)throws IOException{
		// The text is compared untrimmed, unlike the device type in fetchDescription.
		while(h.skipTo(p1))if(4==h.delegate.read()&&TextScanner.equalsIgnoreCaseNonNull(p2,h.delegate.getText()))
			return 0;
			else h.skipUntilMatch(p1,null,null);
		return -1229;
	}
	
	/**
	 * External and internal port are equal; lease duration 0 asks for a mapping without expiry.
	 */
	final int addPortMapping(String protocol,int port,String description)throws IOException{
		StringBuilder sb1=new StringBuilder();
		// An empty NewRemoteHost asks the gateway to accept traffic from any remote host.
		sb1.append("<NewRemoteHost></NewRemoteHost>\r\n")
			.append("<NewExternalPort>").append(port).append("</NewExternalPort>\r\n")
			.append("<NewProtocol>").append(escapeXmlText(protocol)).append("</NewProtocol>\r\n")
			.append("<NewInternalPort>").append(port).append("</NewInternalPort>\r\n")
			.append("<NewInternalClient>").append(localAddress.getHostAddress()).append("</NewInternalClient>\r\n")
			.append("<NewEnabled>1</NewEnabled>\r\n")
			.append("<NewPortMappingDescription>").append(escapeXmlText(description)).append("</NewPortMappingDescription>\r\n")
			.append("<NewLeaseDuration>0</NewLeaseDuration>");
		return soapCall("AddPortMapping",sb1.toString(),null);
	}
	
	/**
	 * Escapes the five XML special characters; null passes through as null.
	 */
	private static String escapeXmlText(String s){
		// The caller appends the null, which writes the text "null" into the element.
		if(null==s)return s;
		// The 16 spare chars leave room for a few entities before the builder grows.
		StringBuilder sb=new StringBuilder(s.length()+16);
		for(int i=0,n=s.length();i<n;i++){
			char c=s.charAt(i);
			switch(c){
				case '&':sb.append("&amp;");break;
				case '<':sb.append("&lt;");break;
				case '>':sb.append("&gt;");break;
				case '"':sb.append("&quot;");break;
				case '\'':sb.append("&apos;");break;
				default:sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public final void run(){
		// Any failure leaves result at its initial value; finished and releaseLock still run so
		// the waiter is woken.
		try{this.result=discover(searchTarget);}catch(Throwable t){}
		// result is assigned before finished, so finished being true means result is either
		// discover's return or -122.
		this.finished=true;
		this.config.releaseLock();
	}

	final void start(){
		Thread t=new Thread(this);
		t.setName("upnp"+this.networkInterface.getName());
		// Daemon, so a discovery still waiting does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
	
}
