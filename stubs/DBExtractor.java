import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.zaldetra.applications.IApplicationExtractor;

/**
 * Stand-in for an application's extractor plug-in (type DB), built and shipped apart from the
 * program. Reads the table named by the connection profile over JDBC; the driver is loaded by
 * name, from the jars the program adds out of AppJars/3dparty.
 */
public class DBExtractor implements IApplicationExtractor {

	public boolean testConnection(Properties connectionProperties) {
		try {
			connect(connectionProperties, null).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getData(Properties connectionProperties, Properties filterProperties, String password) {
		try (Connection connection = connect(connectionProperties, password)) {
			// Each filter property is a column = value condition; the values go as parameters.
			String sql = "SELECT * FROM " + connectionProperties.getProperty("table");
			List<String> values = new ArrayList<String>();
			if (filterProperties != null) {
				for (String column : filterProperties.stringPropertyNames()) {
					sql += (values.isEmpty() ? " WHERE " : " AND ") + column + " = ?";
					values.add(filterProperties.getProperty(column));
				}
			}
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				statement.setString(i + 1, values.get(i));
			}
			ResultSet rows = statement.executeQuery();
			ResultSetMetaData meta = rows.getMetaData();

			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element data = doc.createElement("Data");
			doc.appendChild(data);
			while (rows.next()) {
				Element row = doc.createElement("Row");
				data.appendChild(row);
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String value = rows.getString(i);
					row.setAttribute(meta.getColumnLabel(i), value == null ? "" : value);
				}
			}

			StringWriter sw = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(sw));
			return sw.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Connection connect(Properties connectionProperties, String password) throws Exception {
		Class.forName(connectionProperties.getProperty("driver"));
		return DriverManager.getConnection(connectionProperties.getProperty("url"),
				connectionProperties.getProperty("user"),
				password != null ? password : connectionProperties.getProperty("password"));
	}
}
