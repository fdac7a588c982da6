// Converts Android-style values/strings.xml into the ".cvr" file that
// org.jetbrains.compose.resources reads at run time (one line per string:
// "string|<key>|<base64 of UTF-8 value>"). Run with the JDK's source launcher:
//   java tools/GenStringsCvr.java <strings.xml> <out.cvr>
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class GenStringsCvr {
    public static void main(String[] a) throws Exception {
        // The first argument is the strings.xml to read and the second the output path; with fewer
        // than two arguments the array access throws before anything is written.
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Paths.get(a[0]).toFile());
        // Matches string elements at any depth, in document order; other resource types such as
        // plurals or string-array are not included.
        NodeList nl = d.getElementsByTagName("string");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            // The parser has already resolved XML entities, and getTextContent joins the text of
            // all child nodes, so inline markup like <b> is dropped and only its text is kept.
            String v = unescape(e.getTextContent());
            out.append("string|").append(e.getAttribute("name")).append('|')
               .append(Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8))).append('\n');
        }
        // Creates any missing parent directories; Files.write then replaces an existing output
        // file.
        Files.createDirectories(Paths.get(a[1]).getParent());
        Files.write(Paths.get(a[1]), out.toString().getBytes(StandardCharsets.UTF_8));
    }
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end of the text has nothing to escape, so it is copied as
            // is.
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                // Any other escaped character is kept without its backslash, so \' gives '.
                default: b.append(n); // \' \" \\ \@ \?
            }
        }
        return b.toString();
    }
}
