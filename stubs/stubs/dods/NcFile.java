package stubs.dods;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the NetCDF handler of a DODS (OPeNDAP) server: reads the header and the data of a
 * NetCDF classic (CDF-1) or 64-bit offset (CDF-2) file. Char variables read as strings along their last dimension.
 */
class NcFile {

    /** DAP type of each NetCDF type (1 byte, 2 char, 3 short, 4 int, 5 float, 6 double). */
    static final String[] TYPES = { null, "Byte", "String", "Int16", "Int32", "Float32", "Float64" };
    static final int[] SIZES = { 0, 1, 1, 2, 4, 4, 8 };

    static class Dim { String name; int length; }
    static class Attr { String name; int type; List<Object> values = new ArrayList<>(); }
    static class Var { String name; int type; Dim[] dims; List<Attr> atts; long begin; }

    final List<Dim> dims = new ArrayList<>();
    final List<Attr> atts;
    final List<Var> vars = new ArrayList<>();
    private final ByteBuffer buf;
    private final int numrecs;
    private long recsize;

    NcFile(byte[] data) throws IOException {
	buf = ByteBuffer.wrap(data);
	// Only classic and 64-bit offset files are read. The real NetCDF handler also serves NetCDF-4
	// files, which are refused here.
	if (data.length < 4 || !new String(data, 0, 3, StandardCharsets.ISO_8859_1).equals("CDF"))
	    throw new IOException("not a NetCDF classic file");
	buf.position(4);
	numrecs = buf.getInt();
	buf.getInt();
	for (int n = buf.getInt(); n > 0; n--) {
	    Dim d = new Dim();
	    d.name = name();
	    d.length = buf.getInt();
	    dims.add(d);
	}
	atts = atts();
	buf.getInt();
	List<Var> recvars = new ArrayList<>();
	for (int n = buf.getInt(); n > 0; n--) {
	    Var v = new Var();
	    v.name = name();
	    v.dims = new Dim[buf.getInt()];
	    for (int i = 0; i < v.dims.length; i++)
		v.dims[i] = dims.get(buf.getInt());
	    v.atts = atts();
	    v.type = buf.getInt();
	    int vsize = buf.getInt();
	    v.begin = data[3] == 2 ? buf.getLong() : buf.getInt() & 0xffffffffL;
	    vars.add(v);
	    if (isRecord(v)) {
		recvars.add(v);
		recsize += vsize;
	    }
	}
	// one record variable alone is stored without padding
	if (recvars.size() == 1)
	    recsize = count(recvars.get(0), 1) * SIZES[recvars.get(0).type];
    }

    /** The variable's DAP shape: the record dimension has the number of records; a char's last dimension is its strings. */
    int[] shape(Var v) {
	int rank = v.type == 2 && v.dims.length > 0 ? v.dims.length - 1 : v.dims.length;
	int[] shape = new int[rank];
	for (int i = 0; i < rank; i++)
	    shape[i] = v.dims[i].length == 0 ? numrecs : v.dims[i].length;
	return shape;
    }

    /** All values of a variable in row-major order (Strings for a char variable). */
    List<Object> values(Var v) {
	List<Object> values = new ArrayList<>();
	int records = isRecord(v) ? numrecs : 1;
	long n = count(v, isRecord(v) ? 1 : 0);
	for (int r = 0; r < records; r++)
	    read(values, v.type, (int) (v.begin + r * recsize), (int) n);
	if (v.type != 2)
	    return values;
	List<Object> strings = new ArrayList<>();
	int len = v.dims.length == 0 ? 1 : v.dims[v.dims.length - 1].length;
	for (int i = 0; i < values.size(); i += len)
	    strings.add(string(values.subList(i, i + len)));
	return strings;
    }

    private boolean isRecord(Var v) {
	return v.dims.length > 0 && v.dims[0].length == 0;
    }

    private long count(Var v, int from) {
	long n = 1;
	for (int i = from; i < v.dims.length; i++)
	    n *= v.dims[i].length;
	return n;
    }

    private String name() {
	byte[] b = new byte[buf.getInt()];
	buf.get(b);
	pad(b.length);
	return new String(b, StandardCharsets.UTF_8);
    }

    private List<Attr> atts() {
	List<Attr> list = new ArrayList<>();
	buf.getInt();
	for (int n = buf.getInt(); n > 0; n--) {
	    Attr a = new Attr();
	    a.name = name();
	    a.type = buf.getInt();
	    int count = buf.getInt();
	    read(a.values, a.type, buf.position(), count);
	    if (a.type == 2)
		a.values = List.of(string(a.values));
	    buf.position(buf.position() + count * SIZES[a.type]);
	    pad(count * SIZES[a.type]);
	    list.add(a);
	}
	return list;
    }

    private void read(List<Object> values, int type, int pos, int count) {
	for (int i = 0; i < count; i++, pos += SIZES[type]) {
	    switch (type) {
	    case 1: values.add(buf.get(pos)); break;
	    case 2: values.add((char) (buf.get(pos) & 0xff)); break;
	    case 3: values.add(buf.getShort(pos)); break;
	    case 4: values.add(buf.getInt(pos)); break;
	    case 5: values.add(buf.getFloat(pos)); break;
	    default: values.add(buf.getDouble(pos));
	    }
	}
    }

    private static String string(List<Object> chars) {
	StringBuilder s = new StringBuilder();
	for (Object c : chars)
	    if ((Character) c != 0)
		s.append(c);
	return s.toString();
    }

    private void pad(int n) {
	buf.position(buf.position() + (4 - n % 4) % 4);
    }
}
