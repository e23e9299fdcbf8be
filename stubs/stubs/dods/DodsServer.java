/*
 * A single handler answers every request. answer picks the file and the kind of reply from the
 * path's last extension, select narrows the variables by the query, and the writers append to one
 * StringBuilder that is sent as UTF-8. A missing file gives 404 and any other failure gives 400.
 */
package stubs.dods;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/*
 * Stand-in for a DODS (OPeNDAP) data server. It serves the NetCDF files of one folder over HTTP on localhost:
 * a file's path plus .asc (data as text), .dir (listing of its folder), .info (attributes and structure as HTML),
 * .thredds (THREDDS catalog entry), .ver (versions) or .xml (DDX); the path alone gives the file itself.
 * A constraint expression after '?' may list variables, separated by commas. Every answer is computed from the
 * requested file and its folder.
 * Start: DodsServer [port (8080)] [folder (.)]
 */
public class DodsServer {

    /**
     * An OPeNDAP server also answers .das, .dds and .dods. This list has none of them, so such a
     * request reads a file of that full name and gives 404 when no such file exists.
     */
    static final List<String> EXTENSIONS = Arrays.asList("asc", "dir", "info", "thredds", "ver", "xml");

    public static void main(String[] args) throws IOException {
	int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
	File root = new File(args.length > 1 ? args[1] : ".");
	start(port, root);
	System.out.println("DODS stand-in serving " + root.getAbsolutePath() + " at http://localhost:" + port + "/");
    }

    public static HttpServer start(int port, File root) throws IOException {
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
	server.createContext("/", ex -> {
	    byte[] body;
	    int status = 200;
	    try {
		body = answer(ex, root);
	    } catch (FileNotFoundException e) {
		status = 404;
		body = ("Error: no such file " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
	    } catch (Exception e) {
		status = 400;
		body = ("Error: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
	    }
	    ex.getResponseHeaders().set("XDODS-Server", "DAP/2.0");
	    ex.sendResponseHeaders(status, body.length);
	    ex.getResponseBody().write(body);
	    ex.close();
	});
	server.start();
	return server;
    }

    private static byte[] answer(HttpExchange ex, File root) throws IOException {
	String path = ex.getRequestURI().getPath().substring(1);
	int dot = path.lastIndexOf('.');
	String ext = dot < 0 ? "" : path.substring(dot + 1);
	if (new File(root, path).isFile() || !EXTENSIONS.contains(ext)) {
	    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
	    return Files.readAllBytes(file(root, path).toPath());
	}
	path = path.substring(0, dot);
	File file = file(root, path);
	ex.getResponseHeaders().set("Content-Type", ext.equals("dir") || ext.equals("info") ? "text/html"
				    : ext.equals("xml") || ext.equals("thredds") ? "text/xml" : "text/plain");
	StringBuilder s = new StringBuilder();
	switch (ext) {
	case "ver":
	    s.append("Core version: DAP/2.0\nServer version: stubs.dods/1.0\n");
	    break;
	case "dir":
	    dir(s, path, file.getParentFile());
	    break;
	case "thredds":
	    s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
		.append("<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\" version=\"1.0.1\">\n")
		.append("    <service name=\"dods\" serviceType=\"OPENDAP\" base=\"/\"/>\n")
		.append("    <dataset name=\"").append(esc(file.getName())).append("\" urlPath=\"").append(esc(path))
		.append("\" serviceName=\"dods\">\n        <dataSize units=\"bytes\">").append(file.length())
		.append("</dataSize>\n    </dataset>\n</catalog>\n");
	    break;
	default:
	    NcFile nc = new NcFile(Files.readAllBytes(file.toPath()));
	    List<NcFile.Var> vars = select(nc, ex.getRequestURI().getQuery());
	    if (ext.equals("asc"))
		asc(s, nc, vars, file.getName());
	    else if (ext.equals("xml"))
		ddx(s, nc, vars, file.getName());
	    else {
		s.append("<html><head><title>Dataset Information</title></head><body>\n<h2>")
		    .append(esc(file.getName())).append("</h2>\n<pre>\n");
		StringBuilder text = new StringBuilder();
		das(text, nc, vars);
		dds(text, nc, vars, file.getName());
		s.append(esc(text.toString())).append("</pre>\n</body></html>\n");
	    }
	}
	return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static File file(File root, String path) throws FileNotFoundException {
	File file = new File(root, path);
	if (!file.isFile())
	    throw new FileNotFoundException(path);
	return file;
    }

    /** The variables a constraint expression lists, or all of them. */
    private static List<NcFile.Var> select(NcFile nc, String ce) throws IOException {
	if (ce == null || ce.isEmpty())
	    return nc.vars;
	List<NcFile.Var> vars = new ArrayList<>();
	// OPeNDAP constraint expressions may also hold array ranges in brackets and selections after
	// '&'. Here each comma-separated part must equal a variable name exactly, so any such part
	// fails with "no variable" and a 400.
	for (String name : ce.split(",")) {
	    NcFile.Var v = nc.vars.stream().filter(x -> x.name.equals(name)).findFirst()
		.orElseThrow(() -> new IOException("no variable " + name));
	    vars.add(v);
	}
	return vars;
    }

    private static void dir(StringBuilder s, String path, File folder) {
	String prefix = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	s.append("<html><head><title>Index of /").append(esc(prefix)).append("</title></head><body>\n<h1>Index of /")
	    .append(esc(prefix)).append("</h1>\n<pre>\n");
	File[] files = folder.listFiles();
	Arrays.sort(files);
	for (File f : files) {
	    String name = f.getName() + (f.isDirectory() ? "/" : "");
	    s.append("<a href=\"/").append(esc(prefix + name)).append("\">").append(esc(name)).append("</a>  ")
		.append(format.format(new Date(f.lastModified()))).append("  ").append(f.isDirectory() ? "-" : f.length())
		.append("\n");
	}
	s.append("</pre>\n</body></html>\n");
    }

    private static void das(StringBuilder s, NcFile nc, List<NcFile.Var> vars) {
	s.append("Attributes {\n");
	dasAttrs(s, "NC_GLOBAL", nc.atts);
	for (NcFile.Var v : vars)
	    dasAttrs(s, v.name, v.atts);
	s.append("}\n");
    }

    private static void dasAttrs(StringBuilder s, String name, List<NcFile.Attr> atts) {
	s.append("    ").append(name).append(" {\n");
	for (NcFile.Attr a : atts) {
	    s.append("        ").append(NcFile.TYPES[a.type]).append(" ").append(a.name).append(" ");
	    for (int i = 0; i < a.values.size(); i++)
		s.append(i > 0 ? ", " : "").append(value(a.values.get(i)));
	    s.append(";\n");
	}
	s.append("    }\n");
    }

    private static void dds(StringBuilder s, NcFile nc, List<NcFile.Var> vars, String name) {
	s.append("Dataset {\n");
	for (NcFile.Var v : vars) {
	    s.append("    ").append(NcFile.TYPES[v.type]).append(" ").append(v.name);
	    int[] shape = nc.shape(v);
	    for (int i = 0; i < shape.length; i++)
		s.append("[").append(v.dims[i].name).append(" = ").append(shape[i]).append("]");
	    s.append(";\n");
	}
	s.append("} ").append(name).append(";\n");
    }

    /** Data as text: a line per row of the last dimension, led by the variable's name and the row's indices. */
    private static void asc(StringBuilder s, NcFile nc, List<NcFile.Var> vars, String name) {
	s.append("Dataset: ").append(name).append("\n");
	for (NcFile.Var v : vars) {
	    int[] shape = nc.shape(v);
	    List<Object> values = nc.values(v);
	    int row = shape.length == 0 ? 1 : shape[shape.length - 1];
	    for (int start = 0; start < values.size(); start += row) {
		s.append(v.name);
		int[] index = new int[Math.max(shape.length - 1, 0)];
		for (int r = start / row, i = index.length - 1; i >= 0; r /= shape[i], i--)
		    index[i] = r % shape[i];
		for (int i : index)
		    s.append("[").append(i).append("]");
		for (Object x : values.subList(start, start + row))
		    s.append(", ").append(value(x));
		s.append("\n");
	    }
	}
    }

    private static void ddx(StringBuilder s, NcFile nc, List<NcFile.Var> vars, String name) {
	s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Dataset name=\"").append(esc(name))
	    .append("\" xmlns=\"http://xml.opendap.org/ns/DAP2\">\n    <Attribute name=\"NC_GLOBAL\" type=\"Container\">\n");
	ddxAttrs(s, nc.atts, "        ");
	s.append("    </Attribute>\n");
	for (NcFile.Var v : vars) {
	    int[] shape = nc.shape(v);
	    String type = NcFile.TYPES[v.type];
	    s.append("    <").append(shape.length > 0 ? "Array" : type).append(" name=\"").append(esc(v.name)).append("\">\n");
	    ddxAttrs(s, v.atts, "        ");
	    if (shape.length > 0) {
		s.append("        <").append(type).append("/>\n");
		for (int i = 0; i < shape.length; i++)
		    s.append("        <dimension name=\"").append(esc(v.dims[i].name)).append("\" size=\"").append(shape[i])
			.append("\"/>\n");
	    }
	    s.append("    </").append(shape.length > 0 ? "Array" : type).append(">\n");
	}
	s.append("</Dataset>\n");
    }

    private static void ddxAttrs(StringBuilder s, List<NcFile.Attr> atts, String indent) {
	for (NcFile.Attr a : atts) {
	    s.append(indent).append("<Attribute name=\"").append(esc(a.name)).append("\" type=\"")
		.append(NcFile.TYPES[a.type]).append("\">\n");
	    for (Object x : a.values)
		s.append(indent).append("    <value>").append(esc(String.valueOf(x))).append("</value>\n");
	    s.append(indent).append("</Attribute>\n");
	}
    }

    private static String value(Object x) {
	return x instanceof String ? "\"" + ((String) x).replace("\"", "\\\"") + "\"" : String.valueOf(x);
    }

    private static String esc(String text) {
	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
