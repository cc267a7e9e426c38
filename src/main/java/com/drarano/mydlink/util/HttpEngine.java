/*
 * Builds and sends raw HTTP/1.1 requests over a plain or TLS socket, and parses the response
 * status line and headers by hand. Callers set request headers, the method, form fields, a file
 * part and any extra related parts, then call connect(). connect() derives Content-Type and
 * Content-Length, opens the socket, writes the header block and streams the body in one pass.
 * Response accessors parse the header lazily, once per request. The WWW-Authenticate fields feed
 * setHttpDigestAuth, whose result is cached statically per URL digest and reapplied by later
 * requests. Upload progress goes to an optional HttpListener, and reset() or close() stops a file
 * upload loop after its current chunk.
 */
package com.drarano.mydlink.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class HttpEngine {
	private static final String DISPOSITION = "Content-Disposition: form-data; name=\"";
	public static final String GET = "GET";
	public static final String POST = "POST";
	/**
	 * Multipart subtype values for setSubtype; connect() computes a length only for form-data and
	 * related, and any subtype other than form-data is sent with the related layout.
	 */
	public static final String HEADER_SET = "multipart/header-set";
	public static final String MIXED = "multipart/mixed";
	public static final String ALTERNATIVE = "multipart/alternative";
	public static final String DIGEST = "multipart/digest";
	public static final String PARALLEL = "multipart/parallel";
	public static final String FORM_DATA = "multipart/form-data";
	public static final String REPORT = "multipart/report";
	public static final String RELATED = "multipart/related";
	public static final String VOICE_MESSAGE = "multipart/voice-message";
	public static final String APPLEDOUBLE = "multipart/appledouble";
	public static final String X_MIXED_REPLACE = "multipart/x-mixed-replace";

	private static final String SEP = "--";
	private static final int HTTP = 0;
	private static final int HTTPS = 1;
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;
	/**
	 * Timeouts in milliseconds, passed to Socket.connect and setSoTimeout; a read timeout of zero
	 * or below leaves the socket's own setting.
	 */
	public static final int DEFAULT_TIME_OUT = 10000;
	public static final int BUF_LENGTH = 4096;
	/**
	 * Upper bound on buffered response header characters; parseHeader stops reading lines once the
	 * accumulated text, CRLFs included, reaches this size.
	 */
	public static final int MAX_HEADER_LENGTH = 8192;

	private String _url;
	private String _host;
	private int _port;
	private String _path;
	/**
	 * Protocol selector; it starts as HTTP and connect() changes it only for http or https URLs,
	 * so any other scheme keeps the previous value.
	 */
	private int _protocal;
	private int _connect_timeout = DEFAULT_TIME_OUT;
	private int _read_timeout = DEFAULT_TIME_OUT;
	private Socket _socket;
	private OutputStream _out;
	private InputStream _in;
	/**
	 * Request headers in insertion order; names match case-insensitively and each name appears at
	 * most once, since setRequestProperty updates an existing entry in place.
	 */
	private List<HTTP_ARGS> _header = new ArrayList<HTTP_ARGS>();
	private String _rspMessage;
	private Map<String, String> _rspHeader = new HashMap<String, String>();
	private String _rspRawHeader;
	/**
	 * Fixed boundary shared by every multipart body and by the Content-Type header that connect()
	 * builds.
	 */
	private String _boundary = "HTTP_ENGINE_MULTIPART_BOUNDARY";

	private String _fileName;
	private String _mimeType = "video/mp4";

	private HashMap<String, String> _multiPart = new HashMap<String, String>();
	private Map<String, String> _post = new HashMap<String, String>();
	private List<byte[]> _related = new ArrayList<byte[]>();
	private int _code = -1;
	/**
	 * True once the current response header has been parsed; reset() clears it so the next
	 * accessor call reads a new header.
	 */
	private boolean _readheader = false;
	private boolean _blockingMode;
	/**
	 * Cleared by reset() to end the file upload loops after their current chunk.
	 */
	private boolean _running;

	private String _subtype = FORM_DATA;
	private String _method = GET;
	private HttpListener _listener;

	/**
	 * Static and shared by all instances: mAuthCache maps the digest of a URL to its Authorization
	 * value, and mHttpDigest holds challenge fields parsed by setHttpDigestAuth.
	 */
	private static HashMap<String, String> mAuthCache = new HashMap<String, String>();
	private static HashMap<String, String> mHttpDigest = new HashMap<String, String>();

	/**
	 * Default headers are added in this order and keep their position when later updated. Host
	 * starts with the still-null _host; connect() sets it to the real host before the header block
	 * is written.
	 */
	public HttpEngine() {
		setRequestProperty(
				"Accept",
				"text/html, application/xhtml+xml, */*");
		setRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
		setRequestProperty("Host", _host);
		setRequestProperty("Cache-Control", "no-cache");
		setRequestProperty("Connection", "close");
	}

	public void setBlockingMode(boolean mode) {
		_blockingMode = mode;
	}

	public void setSubtype(String subtype) {
		_subtype = subtype;
	}

	public String getSubtype() {
		return _subtype;
	}

	public void setHttpListener(HttpListener listener) {
		_listener = listener;
	}

	public void setRequestMethod(String method) {
		_method = method;
	}

	/**
	 * Only non-null when connect() opened the socket through a SocketChannel, that is plain HTTP
	 * without blocking mode; connect() must run first so _socket is set.
	 */
	public SocketChannel getChannel() {
		return _socket.getChannel();
	}

	public InputStream getInputStream() throws IOException {
		return _socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return _socket.getOutputStream();
	}

	public void setConnectTimeout(int timeout) {
		_connect_timeout = timeout;
	}

	public void setReadTimeout(int timeout) {
		_read_timeout = timeout;
	}

	/**
	 * Stores "Basic " followed by Base64.encode of "username:passwd" as the Authorization header,
	 * replacing any earlier value.
	 */
	public void setBasicAuth(String username, String passwd) {
		String auth = username + ":" + passwd;
		setRequestProperty("Authorization", "Basic " + Base64.encode(auth));
	}

	/**
	 * Returns the key unchanged, so challenge fields from every URL share the one static map.
	 */
	private String getCacheKey(String key) {
		return key;
	}

	public static void clearCache() {
		mAuthCache.clear();
		mHttpDigest.clear();
	}

	/**
	 * Meant to run after a response carrying a WWW-Authenticate challenge, since getHeaderField
	 * parses the current response header. A trailing comma is appended so the lazy regex can close
	 * the last pair; for example Digest realm="cam", nonce="n1", qop="auth" yields realm=cam,
	 * nonce=n1, qop=auth with quotes removed. Fields go into the static mHttpDigest, so values
	 * from an earlier challenge remain when a new one omits them.
	 */
	public void setHttpDigestAuth(String username, String passwd) {
		String authenticate = getHeaderField("WWW-Authenticate");

		if (authenticate != null) {
			authenticate += ",";
			Pattern p = Pattern.compile("(\\w*?)=(.*?),");
			Matcher m = p.matcher(authenticate);
			while (m.find()) {
				String key = m.group(1);
				String value = m.group(2);
				if (value != null) {
					value = value.replaceAll("\"", "");
				}
				mHttpDigest.put(getCacheKey(key), value);
			}
		}

		// 準備 digest authorization 參數
		String uri = _path;
		String realm = mHttpDigest.get(getCacheKey("realm"));
		String cnonce;
		// The client nonce is generated once and then reused from the static map by every later
		// call until clearCache().
		if (mHttpDigest.get(getCacheKey("cnonce")) == null) {
			cnonce = Utils.getRandomHexString(16);
			mHttpDigest.put(getCacheKey("cnonce"), cnonce);
		} else {
			cnonce = mHttpDigest.get(getCacheKey("cnonce"));
		}
		String nonce = mHttpDigest.get(getCacheKey("nonce"));
		String algorithm = mHttpDigest.get(getCacheKey("algorithm"));
		// The nonce count is fixed rather than incremented: 00000001 for any method except POST,
		// which sends 00000002.
		String nc = "00000001";
		if ("POST".equalsIgnoreCase(_method)) {
			nc = "00000002";
		}
		String qop = mHttpDigest.get(getCacheKey("qop"));
		String opaque = mHttpDigest.get(getCacheKey("opaque"));

		// 產生 response hash value
		String A1 = username + ":" + realm + ":" + passwd;
		// The response follows the layout H(H(user:realm:pass):nonce:nc:cnonce:qop:H(method:path))
		// with Utils.getDigest as H; a missing field enters the string as "null".
		String HA1 = Utils.getDigest(A1);
		String A2 = _method + ":" + _path;
		String HA2 = Utils.getDigest(A2);
		String response = Utils.getDigest(HA1 + ":" + nonce + ":" + nc + ":"
				+ cnonce + ":" + qop + ":" + HA2);

		// 產生 Digest authorization header
		authenticate = "Digest ";
		authenticate += "username=\"" + username + "\"" + ",";
		authenticate += "realm=\"" + realm + "\"" + ",";
		authenticate += "nonce=\"" + nonce + "\"" + ",";
		authenticate += "uri=\"" + uri + "\"" + ",";
		authenticate += "cnonce=\"" + cnonce + "\"" + ",";
		authenticate += "nc=" + nc + ",";
		// The default only changes the algorithm label in the header; the hashes above always use
		// Utils.getDigest.
		if (algorithm == null)
			algorithm = "MD5";
		authenticate += "algorithm=" + algorithm + ",";
		authenticate += "response=\"" + response + "\"" + ",";
		authenticate += "qop=\"" + qop + "\"";
		// opaque is echoed only when the challenge carried one.
		if (opaque != null)
			authenticate += ",opaque=\"" + opaque + "\"";
		setRequestProperty("Authorization", authenticate);
		// Caching by the digest of the full URL lets genHeader restore this header on later
		// connects to the same URL, even from new instances.
		mAuthCache.put(Utils.getDigest(_url), authenticate);
		Logers.d("authencate set");
	}

	public void setMIMEType(String mimeType) {
		_mimeType = mimeType;
	}

	public String getMIMEType() {
		return _mimeType;
	}

	/**
	 * Case-insensitive lookup; returns null when the header is absent or was stored with a null
	 * value.
	 */
	public String getRequestProperty(String name) {
		HTTP_ARGS arg;
		String value = null;

		for (int i = 0; i < _header.size(); i++) {
			arg = _header.get(i);
			if (arg.isEquals(name)) {
				value = arg.getValue();
				break;
			}
		}

		return value;
	}

	/**
	 * Updates the first case-insensitive match in place, keeping its position in the header order,
	 * or appends a new entry at the end.
	 */
	public void setRequestProperty(String name, String value) {
		boolean flag = true;
		for (int i = 0; i < _header.size(); i++) {
			HTTP_ARGS arg = _header.get(i);
			if (arg.isEquals(name)) {
				arg.setValue(value);
				flag = false;
				break;
			}
		}

		if (flag) {
			HTTP_ARGS arg = new HTTP_ARGS(name, value);
			_header.add(arg);
		}
	}

	/**
	 * Removes only the first match; setRequestProperty keeps names unique, so there is no other.
	 */
	public void removeRequestProperty(String name) {
		for (int i = 0; i < _header.size(); i++) {
			HTTP_ARGS arg = _header.get(i);

			if (arg.isEquals(name)) {
				_header.remove(arg);
				return;
			}
		}
	}

	/**
	 * Parses the URL but not its scheme; a malformed URL is printed and leaves the earlier fields
	 * untouched, and connect() parses _url again anyway.
	 */
	public void setURL(String url) {
		try {
			URL u = new URL(url);
			_url = url;
			_host = u.getHost();
			_path = u.getFile();
			_port = u.getPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void connect() throws UnknownHostException, IOException,
			NoSuchAlgorithmException, KeyManagementException {
		connect(_url);
	}

	/**
	 * Order matters here. Body headers are settled before genHeader writes them. The read timeout
	 * is set before the TLS hostname check starts the handshake. The header block goes out before
	 * any body bytes.
	 */
	public void connect(String url) throws UnknownHostException, IOException,
			NoSuchAlgorithmException, KeyManagementException {
		URL u = new URL(url);
		_url = url;
		_host = u.getHost();
		_path = u.getFile();
		_port = u.getPort();

		String protocal = u.getProtocol();
		if (protocal.equalsIgnoreCase("http")) {
			_protocal = HTTP;
		} else if (protocal.equalsIgnoreCase("https")) {
			_protocal = HTTPS;
		}

		// URL.getPort returns -1 when the URL has no port, so the scheme default applies: 80 for
		// http and 443 for https.
		if (_port == -1) {
			if (_protocal == HTTP) {
				_port = DEFAULT_HTTP_PORT;
			} else if (_protocal == HTTPS) {
				_port = DEFAULT_HTTPS_PORT;
			}
		}

		if (_path == null || _path.length() == 0) {
			_path = "/";
		}

		if (_method.equalsIgnoreCase(POST)) {
			// A file upload sets a multipart Content-Type such as multipart/form-data;
			// charset=utf-8; boundary=HTTP_ENGINE_MULTIPART_BOUNDARY, plus a precomputed
			// Content-Length; a zero length leaves any earlier Content-Length as it is.
			if (_fileName != null) {
				String disposition = _subtype + "; charset=utf-8; boundary="
						+ _boundary;
				setRequestProperty("Content-Type", disposition);
				long length = 0;
				if (_subtype.equalsIgnoreCase(FORM_DATA)) {
					length = calcFormdataLength();
					Logers.d("_subtype = form_data "+length);
				} else if (_subtype.equalsIgnoreCase(RELATED)) {
					length = calcRelatedLength();
				}

				if (length > 0)
					setRequestProperty("Content-Length", Long.toString(length));
			} else if (getRequestProperty("Content-Type") == null) {
				// Without a file and without a caller-set Content-Type, the form arguments become
				// an urlencoded body; Content-Length is set only when the body is non-empty,
				// measured in UTF-8 bytes.
				String strBody = genPostBody();
				if (strBody != null && strBody.length() > 0)
					setContentLength(strBody.getBytes("utf-8").length);
				setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
			}
		}

		// Without blocking mode the socket is backed by a SocketChannel, but the channel is put in
		// blocking mode so stream reads and writes behave like the plain socket.
		if (!_blockingMode && _protocal == HTTP) {
			SocketChannel sc = SocketChannel.open();
			sc.configureBlocking(true);
			_socket = sc.socket();
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_socket.connect(isa, _connect_timeout);
		} else if (_protocal == HTTP) {
			_socket = new Socket();
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_socket.connect(isa, _connect_timeout);
		} else if (_protocal == HTTPS) {
			// TLS with the platform default key and trust managers, since init receives nulls.
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, new SecureRandom());
			Logers.d("Host: " + _host + " Port: " + _port);
			_socket = context.getSocketFactory().createSocket();
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_socket.connect(isa, _connect_timeout);
		}

		if (_read_timeout > 0)
			_socket.setSoTimeout(_read_timeout);

		// getSession() completes the handshake if needed, then the default HostnameVerifier checks
		// the certificate against _host; on a mismatch the socket is closed and
		// SSLPeerUnverifiedException is thrown before anything is sent.
		if (_protocal == HTTPS && !HttpsURLConnection.getDefaultHostnameVerifier()
				.verify(_host, ((SSLSocket) _socket).getSession())) {
			_socket.close();
			throw new SSLPeerUnverifiedException("Host name mismatch: " + _host);
		}

		// Replaces the null placeholder from the constructor so genHeader emits the real Host
		// line.
		setRequestProperty("Host", _host);
		_in = _socket.getInputStream();
		_out = _socket.getOutputStream();

		String header = genHeader();
		// credentials are masked before logging
        Logers.d("header-HttpEngine:" + (header != null
                ? header.replaceAll("(?i)Authorization: [^\r\n]*", "Authorization: ***")
                : null));
		if (header != null)
			_out.write(header.getBytes("utf-8"));

		if (_method.equalsIgnoreCase(POST)) {
			if (_fileName != null) {
				if (_subtype.equalsIgnoreCase(FORM_DATA)) {
					sendFormdata();
				} else {
					sendRelated();
				}
			} else {

				// A body is written here only when Content-Type is exactly the urlencoded type,
				// ignoring case; with any other caller-set type nothing is sent, and the caller
				// can write the body through getOutputStream().
				String type = getRequestProperty("Content-Type");
				if (type != null
						&& type.equalsIgnoreCase("application/x-www-form-urlencoded")) {
					String strBody = genPostBody();
                    Logers.d("postBody-HttpEngine:" +strBody);
					_out.write(strBody.getBytes("utf-8"));
					_out.flush();
				}
			}
		}
	}

	/**
	 * Closes nothing; it marks the header as unread for the next response and stops a running
	 * upload loop.
	 */
	public void reset() {
		_running = false;
		_readheader = false;
	}

	/**
	 * Closes the input stream, the output stream and then the socket; an IOException from any
	 * close is logged and not rethrown.
	 */
	public void close() {
		try {
			reset();

			if (_in != null) {
				_in.close();
			}

			if (_out != null) {
				_out.close();
			}

			if (_socket != null) {
				_socket.close();
			}
		} catch (IOException e) {
			Logers.d("error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reapplies a cached digest Authorization for this URL, then writes the request line and each
	 * non-empty header. CRLF goes between entries only when another follows, and the block ends
	 * with CRLFCRLF. For example: GET /cam HTTP/1.1, then the Accept, User-Agent, Host,
	 * Cache-Control and Connection lines, then a blank line.
	 */
	private String genHeader() {
		String authenticate = mAuthCache.get(Utils.getDigest(_url));
		if (authenticate != null) {
			setRequestProperty("Authorization", authenticate);
		}

		StringBuilder strHeader = new StringBuilder();
		strHeader.append(_method);
		strHeader.append(" ").append(_path + " ").append("HTTP/1.1\r\n");

		for (Iterator<?> it = _header.iterator(); it.hasNext();) {
			HTTP_ARGS entry = (HTTP_ARGS) it.next();
			if (!entry.getValue().equals("")) {
				strHeader.append(entry.getName()).append(": ")
						.append(entry.getValue());
				if (it.hasNext()) {
					strHeader.append("\r\n");
				}
			}
		}
		strHeader.append("\r\n\r\n");

		return strHeader.toString();
	}

	/**
	 * True when the four bytes just before index length are CR LF CR LF, the end of an HTTP
	 * header; any length below 4 gives false.
	 */
	@SuppressWarnings("unused")
	private boolean hasHTTPHeader(ByteBuffer buff, int length) {
		return length >= 4 && buff.get(length - 4) == '\r'
				&& buff.get(length - 3) == '\n' && buff.get(length - 2) == '\r'
				&& buff.get(length - 1) == '\n';
	}

	/**
	 * Parses at most once per request, guarded by _readheader, which is set even when the status
	 * line is malformed. Lines are read until the blank line, end of stream or MAX_HEADER_LENGTH.
	 * For HTTP/1.1 401 Unauthorized the code becomes 401 and the message Unauthorized; only the
	 * third word is kept, so Not Found yields Not.
	 */
	private void parseHeader() throws IOException {
		Logers.d("start parseHeader");
		if (!_readheader && _in != null) {
			StringBuilder sb = new StringBuilder();
			Logers.d("Start DataInputStream");
            @SuppressWarnings("deprecation") DataInputStream dis = new DataInputStream(_in);
			Logers.d("End DataInputStream");
			String line;
			do {
                // read the http header
				line = dis.readLine();
				// End of stream before the blank line ends the header with what was read so far.
				if (null == line)
					break;

				sb.append(line + "\r\n");
				if (sb.length() >= MAX_HEADER_LENGTH)
					break;
			} while (!"".equals(line));

			_rspRawHeader = sb.toString();
            Logers.d("rspRawHeader-HttpEngine:" +_rspRawHeader);
			String[] headers = _rspRawHeader.split("\r\n");
			String[] status = headers[0].split(" ");
			_readheader = true;

			// With fewer than three words on the status line, _code and _rspMessage keep their
			// earlier values (-1 and null on a fresh instance), and no header fields are stored.
			if (status != null && status.length >= 3) {
				_code = Integer.parseInt(status[1]);
				_rspMessage = status[2];

				for (int i = 1, length = headers.length; i < length; i++) {
					// A header line is kept only if it splits into exactly two pieces on ": ", so
					// a value that itself contains ": " is not stored; names keep their exact
					// case.
					String[] nv = headers[i].split(": ");
					if (nv.length == 2) {
						_rspHeader.put(nv[0], nv[1]);
					}
				}
			}
		} else {
			Logers.d("_readheader || _in == null call return");
		}
	}

	/**
	 * Like the other response accessors, it parses the header on first use and only logs an
	 * IOException, returning whatever was parsed: -1 if nothing was.
	 */
	public int getResponseCode() {

		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _code;
	}

	public String getRawHeader() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _rspRawHeader;
	}

	/**
	 * Looks up the exact key Content-Length and returns -1 when it is missing or empty.
	 */
	public int getContentLength() {

		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int length = -1;
		String sLength = _rspHeader.get("Content-Length");
		if (sLength != null && !"".equals(sLength)) {
			length = Integer.parseInt(_rspHeader.get("Content-Length"));
		}
		return length;
	}

	public String getHeaderField(String key) {

		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _rspHeader.get(key);
	}

	public String getResponseMessage() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _rspMessage;
	}

	public void setContentLength(long length) {
		String strLen = Long.toString(length);
		setRequestProperty("Content-Length", strLen);
	}

	/**
	 * A non-null file name turns a POST into an upload; the file must be readable at connect()
	 * time, since its size goes into Content-Length.
	 */
	public void setFilePart(String fileName) {
		_fileName = fileName;
	}

	/**
	 * Fields with the same name replace each other; HashMap iteration decides their order in the
	 * body.
	 */
	public void setStringPart(String name, String value) {
		_multiPart.put(name, value);
	}

	/**
	 * Builds one part per field: --boundary and CRLF, the Content-Disposition line with the name,
	 * a blank line, the value and CRLF. For field id=7 this gives
	 * --HTTP_ENGINE_MULTIPART_BOUNDARY, then Content-Disposition: form-data; name="id", a blank
	 * line and 7.
	 */
	private String genStringPart() {
		StringBuilder strHeader = new StringBuilder();

		for (Iterator<?> it = _multiPart.entrySet().iterator(); it.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>) it
					.next();
			strHeader.append(SEP + _boundary + "\r\n");
			strHeader.append(DISPOSITION);
			strHeader.append(entry.getKey());
			strHeader.append("\"\r\n\r\n");
			strHeader.append(entry.getValue());
			strHeader.append("\r\n");
		}

		return strHeader.toString();
	}

	/**
	 * Head of the single file part, always under the field name file. The file name sits on the
	 * same disposition line, the MIME type comes from setMIMEType, and a blank line ends it.
	 */
	private String genFilePartHead() {
		String s = SEP + _boundary + "\r\n";
		String s1 = "filename=\"" + _fileName + "\"\r\n";
		String s2 = "Content-Type: " + _mimeType;

		// 只有一個Stream file part
		return s + "Content-Disposition: form-data; name=\"file\"; " + s1 + s2
				+ "\r\n\r\n";
	}

	/**
	 * Closing delimiter --boundary-- followed by CRLF, 36 bytes with this boundary.
	 */
	@SuppressWarnings("deprecation")
	private String genStringPartEnd() {
		return SEP + _boundary + SEP + "\r\n";
	}

	/**
	 * Reads the size through the file channel and closes the file even when that fails.
	 */
	private long getFileLength() throws IOException {
		RandomAccessFile file = new RandomAccessFile(_fileName, "r");
		try {
			return file.getChannel().size();
		} finally {
			file.close();
		}
	}

	/**
	 * Must match what sendFormdata writes: the field parts, the file head, the file bytes, the
	 * CRLF after them and the closing delimiter. With 120 bytes of parts, a 150-byte head, the
	 * 36-byte end and a 1000-byte file it gives 1308.
	 */
	private long calcFormdataLength() throws IOException {
		long result = 0;

		String strPart = genStringPart();
		String strHead = genFilePartHead();
		String strEnd = genStringPartEnd();

		result += strPart.getBytes().length;
		result += strHead.getBytes().length;
		result += strEnd.getBytes().length;
		// "\r\n".getBytes().length = 2;
		result += getFileLength() + 2;

		return result;
	}

	/**
	 * Writes each related part after its own boundary line as raw bytes that must carry their own
	 * part headers. Then comes the file part with Content-Type and binary transfer encoding, the
	 * trailing CRLF and the closing delimiter. Progress uses the Content-Length set by connect()
	 * as its total.
	 */
	@SuppressWarnings("deprecation")
	private void sendRelated() throws IOException {
		long total = 0, send_total = 0;
		String strLen = getRequestProperty("Content-Length");
		if (strLen != null)
			total = Long.parseLong(strLen);

		for (Iterator<?> it = _related.iterator(); it.hasNext();) {
			byte[] buf = (byte[]) it.next();
			String sep = new String(SEP + _boundary + "\r\n");
			_out.write(sep.getBytes("utf-8"));
			_out.write(buf);
            Logers.d("sep-HttpEngine:" +sep);
            Logers.d("buf-HttpEngine:" + new String(buf));
			send_total += sep.length() + buf.length;
		}

		if (_listener != null)
			_listener.onProgress((int) (100 * send_total / total));

		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(_fileName, "r");
			byte[] data = new byte[BUF_LENGTH];

			String sep = new String(SEP + _boundary + "\r\n");
			_out.write(sep.getBytes("utf-8"));
			_out.write(("Content-Type: " + _mimeType + "\r\n").getBytes("utf-8"));
			_out.write("Content-Transfer-Encoding: binary\r\n\r\n"
					.getBytes("utf-8"));
			_out.flush();
            Logers.d("sep-HttpEngine:" +sep);
            Logers.d("Content-Type: " + _mimeType + "\r\n");
            Logers.d("Content-Transfer-Encoding: binary\r\n\r\n");
			_running = true;
			int length;

			while ((length = file.read(data, 0, BUF_LENGTH)) != -1) {
				_out.write(data, 0, length);
				_out.flush();
                Logers.d("data-HttpEngine:" +new String(data, 0, length));
				send_total += length;
				if (_listener != null) {
					// Subtracting one keeps the loop under 100 percent: with a total of 1000 and
					// 500 bytes counted, it reports 49 rather than 50.
					_listener.onProgress((int) ((send_total - 1) * 100 / total));
				}

				// reset() or close() clears _running and ends the loop after this chunk; the
				// trailing CRLF and the closing delimiter are still written.
				if (!_running)
					break;
			}

			file.close();
			_out.write("\r\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (file != null)
				file.close();
		}

        Logers.d("string part end-HttpEngine:" +genStringPartEnd());
		_out.write(genStringPartEnd().getBytes());
		_out.flush();
		// Completion is reported as 99 here, not 100.
		if (_listener != null)
			_listener.onProgress(99);
	}

	/**
	 * Sends the field parts and the file head, then streams the file in BUF_LENGTH chunks,
	 * flushing each and reporting 100 * sent / Content-Length. With a total of 10000 and 300 bytes
	 * of parts it reports 3 first, then 43 after a 4096-byte chunk. It ends with CRLF, the closing
	 * delimiter and progress 100.
	 */
	@SuppressWarnings("deprecation")
	private void sendFormdata() throws IOException {
		long total = 0, send_total = 0;
		String strLen = getRequestProperty("Content-Length");
		if (strLen != null)
			total = Long.parseLong(strLen);
		String strPart = genStringPart();
		String strHead = genFilePartHead();
		_out.write(strPart.getBytes("utf-8"));
		_out.write(strHead.getBytes("utf-8"));
		Logers.d("strPart-HttpEngine:" +strPart);
        Logers.d("strHead-HttpEngine:" +strHead);
		send_total += strPart.length() + strHead.length();
		if (_listener != null)
			_listener.onProgress((int) (100 * send_total / total));

		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(_fileName, "r");
			byte[] data = new byte[BUF_LENGTH];
			_running = true;
			int length;

			while ((length = file.read(data, 0, BUF_LENGTH)) != -1) {
				_out.write(data, 0, length);
				_out.flush();
				send_total += length;

				if (_listener != null) {
					_listener.onProgress((int) (100 * send_total / total));
				}

				// Same early stop as in sendRelated.
				if (!_running)
					break;
			}
			file.close();

			_out.write("\r\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (file != null)
				file.close();
		}

		// write http end form data part
		String strEnd = genStringPartEnd();
		_out.write(strEnd.getBytes("utf-8"));
		_out.flush();
		if (_listener != null)
			_listener.onProgress(100);
		Logers.d("strEnd-HttpEngine:" +strEnd);
	}

	/**
	 * Reads the body after the header and stops once Content-Length bytes have arrived, or when
	 * read returns 0 or -1. Without a Content-Length it relies on the server closing the
	 * connection, as Connection: close asks, or on the read timeout. Bytes are decoded with the
	 * platform default charset.
	 */
	public String getResponseString() throws IOException {
		StringBuilder strResult = new StringBuilder();
		InputStream is = getInputStream();
		parseHeader();

		long contentLength = getContentLength();
		byte[] data = new byte[BUF_LENGTH];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int length;
		while ((length = is.read(data)) > 0) {
			bytes.write(data, 0, length);

			// The check runs after a whole chunk, so bytes past Content-Length that arrive in the
			// same read are kept.
			if (contentLength != -1 && bytes.size() >= contentLength)
				break;
		}
		strResult.append(new String(bytes.toByteArray()));
		return strResult.toString();
	}

	public void addFormArgs(String name, String value) {
		_post.put(name, value);
	}

	/**
	 * Joins entries as key=value with & between them, in HashMap order and without URL encoding;
	 * no entries gives an empty string.
	 */
	private String genPostBody() {
		StringBuilder strBody = new StringBuilder();

		for (Iterator<?> it = _post.entrySet().iterator(); it.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>) it
					.next();

			strBody.append(entry.getKey()).append("=").append(entry.getValue());
			if (it.hasNext()) {
				strBody.append("&");
			}
		}

		return strBody.toString();
	}

	/**
	 * Mirrors sendRelated byte for byte. It counts a boundary line plus the bytes of each related
	 * part, then the file part boundary, the Content-Type and transfer-encoding lines, the file
	 * with its trailing CRLF, and the closing delimiter. The char counts of the ASCII-only strings
	 * equal their byte counts.
	 */
	private long calcRelatedLength() throws IOException {
		long length = 0;

		for (Iterator<?> it = _related.iterator(); it.hasNext();) {
			byte[] buf = (byte[]) it.next();
			String sep = new String(SEP + _boundary + "\r\n");
			length += sep.length();
			length += buf.length;
		}
		length += (SEP + _boundary + "\r\n").length();
		length += ("Content-Type: " + _mimeType + "\r\n").getBytes("utf-8").length;
		length += "Content-Transfer-Encoding: binary\r\n\r\n".length();
		length += genStringPartEnd().length();
		length += getFileLength() + 2;

		return length;
	}

	/**
	 * Each buffer becomes one related part, written in call order before the file part.
	 */
	public void addRelatedPart(byte[] buf) {
		_related.add(buf);
	}

	/**
	 * Name-value pair for one request header; isEquals compares names ignoring case and never
	 * matches null.
	 */
	private class HTTP_ARGS {
		private String _name;

		private String _value;

		public HTTP_ARGS(String name, String value) {
			_name = name;
			_value = value;
		}

		public void setName(String name) {
			_name = name;
		}

		public void setValue(String value) {
			_value = value;
		}

		public String getName() {
			return _name;
		}

		public String getValue() {
			return _value;
		}

		public boolean isEquals(String name) {
			if (name == null)
				return false;
			else
				return _name.equalsIgnoreCase(name);
		}
	}

	/**
	 * Receives upload progress as a whole percentage, called from the thread running connect().
	 */
	public static interface HttpListener {
		public void onProgress(int progress);
	}
}
