/*
 * A command-line tool that reads an action word and flag pairs, scans a jar folder for XML
 * descriptors of supported application types, and loads the extractor class for a chosen type into
 * its own class loader. parseArguments fills static option fields that main then reads. The first
 * getSupportedApplications call fills the static maps that getApplicationProperties and
 * getExtractor depend on, so it must run before them. getExtractor adds the type's jar and every
 * third-party jar to the loader, then instantiates the class named in the descriptor. Results go
 * to standard output or, with -o, to a file.
 */
package com.zaldetra.applications;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApplicationUtils {

    /**
     * Keyed by TYPE and holding the full text of each descriptor XML; it is filled only during the
     * first getSupportedApplications call.
     */
    private static HashMap<String,String> applicationToPropertiesFile = new HashMap<String,String>();
    /**
     * Maps TYPE to the descriptor's CLASS_NAME and is also filled only on the first scan;
     * getExtractor looks up the class to load here.
     */
    private static HashMap<String,String> classesMap = new HashMap<String,String>();
    private static String partyFolderPath = "./AppJars/3dparty";
    /**
     * Relative to the process working directory; getExtractor expects a jar named
     * Application.<type>.jar in this folder.
     */
    private static String jarFolderPath = "./AppJars";
    private static String errorInputMsg = "Invalid input parameter, please type 'Help' to more help";
    private static String helpMsg = "Parameters: \n" + "GETAPPLIST [-o] \n" +
    		"GETDATA -t -c [-o, -f]\n" + "GETPROPERTIES -t [-o]\n" + "TEST -t -c [-o] \n\n" +
    		"-o  path of output file (if not set, the output will print to standard output)\n" +
    		"-f  path to filter properties file\n" + "-c  path to connection profile properties file\n" + "-t  application Type\n\n\n" +
    		"Examples: \n" + "GETAPPLIST \n" + "GETAPPLIST -o c:\\output\\outputDB1.txt\n" +
    		"GETDATA -t DB -c c:\\con\\myConn.prop\n" + "GETDATA -t DB -c c:\\con\\myConn.prop -f c:\\con\\filter.prop -o c:\\output\\outputDB1.txt"; 
    /**
     * Set by parseArguments; null means the flag was absent.
     */
    private static String connectionProfilePath = null;
	private static String appType = null;
	private static String filterPath = null;
	private static String outputPath = null;
	/**
	 * Starts with no URLs and grows through addURL at runtime; by default it delegates to the
	 * system class loader before searching its own jars.
	 */
	private static URLClassLoader extractorLoader = new URLClassLoader(new URL[0], ClassLoader.getSystemClassLoader());
    
	
    public static void main(String[] args) { 
    	
   	   int length = args.length;
	   	
	   // Short-circuiting means parseArguments runs only when an action word exists, and it fills
	   // the option fields before any branch reads them.
	   if (length < 1 || parseArguments(args) == false) {
		   System.out.println(errorInputMsg);
		   return;
	   }
	   
	   try {
		   // Only the action word is case-insensitive; the -t value keeps its case and must match
		   // a descriptor TYPE exactly.
		   String action = args[0].toUpperCase();
		   if (action.equals("GETAPPLIST")) { 
			   HashMap<String, String> appDic = getSupportedApplications();
			   String appsStr = hashToXml(appDic);
			   
			   // With "GETAPPLIST -o out.xml" the length is 3 and the file branch runs; with
			   // "GETAPPLIST -t DB" the length is also 3, but outputPath is null, so the error
			   // message prints.
			   if (length == 1) {
				   System.out.println(appsStr);
			   } else if (outputPath != null) {
				   boolean isSaved = saveToFile(outputPath, appsStr);
				   if (isSaved)
					   System.out.println("Successfully saved to file: "+outputPath);
				   else
					   System.out.println("Fail save to file: "+outputPath);
				   
			   } else {
				   System.out.println("GETAPPLIST wrong input parameters, please type 'Help' to more help");
			   }
			   
		   } else if (action.equals("GETPROPERTIES")) { 
			   // Called only for its side effect: the first call fills
			   // applicationToPropertiesFile, which getApplicationProperties reads. The returned
			   // map is discarded.
			   getSupportedApplications();
			   
			   if (appType == null) {
				   System.out.println("Missed Application Type");
				   return;
			   }
			   
			   // Null for an unknown type, and println then prints the text null.
			   String propStr = getApplicationProperties(appType);
				    
			   if (outputPath == null) {
				   System.out.println(propStr);
			   } else {
				   saveToFile(outputPath, propStr);
			   }
			   
		   } else if (action.equals("GETDATA")) { 
			   if (appType == null) {
				   System.out.println("Missed Application Type");
				   return;
			   }
			   
			   // Either value is null when its flag was not given, and the extractor receives that
			   // null unchanged.
			   Properties connectionProperties = initProperties(connectionProfilePath);
			   Properties filterProperties = initProperties(filterPath);
			   
			   // If loading fails, getExtractor returns null and the next call throws a
			   // NullPointerException, which the catch below handles.
			   IApplicationExtractor appExec = getExtractor(appType);
			   // The password argument is always null from this command line.
			   String outXml = appExec.getData(connectionProperties, filterProperties, null);
			   
			   if (outputPath == null) {
				   System.out.println(outXml);
			   } else {
				   saveToFile(outputPath, outXml);
			   }
			   
		   } else if (action.equals("TEST")) { 
			   if (appType == null) {
				   System.out.println("Missed Application Type");
				   return;
			   }
			   
			   Properties connectionProperties = initProperties(connectionProfilePath);
			   IApplicationExtractor appExec = getExtractor(appType);
			   // The boolean becomes the text true or false.
			   String testResult = String.valueOf(appExec.testConnection(connectionProperties));
			   
			   if (outputPath == null) {
				   System.out.println(testResult);
			   } else {
				   saveToFile(outputPath, testResult);
			   }
			   
		   } else if (action.equals("HELP") || action.equals("?")) {
			   System.out.println(helpMsg);
			   return;
			   
		   } else {
			   System.out.println(errorInputMsg);
			   return;
		   }
		  
	   } catch (Exception ex) {
		  // Every failure, including file I/O from saveToFile or initProperties, is reported only
		  // by its message before the process exits with code 1.
		  System.out.println(ex.getMessage());
		  System.exit(1);  
	   }
	   // Reached only after an action finished without an exception; HELP, unknown actions and a
	   // missing type return earlier without an explicit exit.
	   System.exit(0);
    } 
    
    /**
     * Builds an Applications root with one Application element per map entry and serializes it
     * indented; an entry DB mapped to Database yields an element with TYPE DB and DISPLAY_NAME
     * Database. Element order follows HashMap iteration. On an error the stack trace prints and
     * whatever was written so far is returned.
     */
    private static String hashToXml(HashMap<String, String> appDic) {
    		StringWriter sw = new StringWriter();
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try {
			   DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("Applications");
			doc.appendChild(rootElement);
			
			Set<String> appTypes = appDic.keySet();
			for (String appType: appTypes) {
				Element application = doc.createElement("Application");
				rootElement.appendChild(application);

				Attr attrDisplayName = doc.createAttribute("DISPLAY_NAME");
				attrDisplayName.setValue(appDic.get(appType));
				application.setAttributeNode(attrDisplayName);
				
				Attr attrType = doc.createAttribute("TYPE");
				attrType.setValue(appType);
				application.setAttributeNode(attrType);
			}
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
		         
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This key is read by the Apache-derived transformer the JDK ships; other transformers
			// may ignore it.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(source, result);
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sw.toString();
	}

    /**
     * Returns null rather than an empty Properties when the path is null. A missing file throws
     * FileNotFoundException up to main.
     */
    private static Properties initProperties(String path) throws IOException,
    		FileNotFoundException {
    	Properties properties = null;
    	if (path != null) {
	    	properties = new Properties();
	    	try (FileInputStream in = new FileInputStream(path)) {
	    		properties.load(in);
	    	}
	    }
		return properties;
	}

	/**
	 * Starts at index 1 to skip the action word, and each flag consumes the following argument
	 * through ++i. A trailing flag with no value throws, which returns false. Unknown tokens are
	 * skipped, flags match case-insensitively, and a repeated flag keeps its last value. For
	 * example, "GETDATA -t DB -c conn.prop" sets appType to DB and connectionProfilePath to
	 * conn.prop.
	 */
	private static boolean parseArguments(String[] args) {
		try {
			for (int i = 1; i <= args.length -1; i++) {
		   		if (args[i].equalsIgnoreCase("-o")) {
					outputPath = args[++i];  
				} else if (args[i].equalsIgnoreCase("-f")) {
					filterPath = args[++i];
				} else if (args[i].equalsIgnoreCase("-c")) {
					connectionProfilePath = args[++i];
				} else if (args[i].equalsIgnoreCase("-t")) {
					appType = args[++i];
				}
		   	}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Overwrites any existing file because append is false. The method returns true or propagates
	 * the exception from the writer.
	 */
	private static boolean saveToFile(String targetFileName, String content)
			throws Exception {
    	File fullPath = new File(targetFileName);
    	BufferedWriter bufferedWriter = 
    			new BufferedWriter(new FileWriter(fullPath, false));
    	bufferedWriter.write( content );
    	bufferedWriter.close();
		return true;
	}
    
    /**
     * Package-private; after the first scan, later scans rebuild only the returned map, so
     * descriptors added later are listed but not registered for lookup.
     */
    static boolean _isFirstInit = true;
    /**
     * Returns TYPE to DISPLAY_NAME for each .xml file in jarFolderPath, with the extension matched
     * case-insensitively; a missing folder gives an empty map. Each descriptor is parsed once per
     * attribute. A duplicate TYPE keeps the file that comes later in listFiles order, and a failed
     * parse stores null key and values.
     */
    public static HashMap<String, String> getSupportedApplications() {
    	HashMap<String, String> toRet = new HashMap<String, String>();
        
    	File directory = new File(jarFolderPath);
        File[] filesList = directory.listFiles();
        if (filesList != null) {
	        for (File file : filesList) {
	        	String fileContent = null;
	           	if (file.getName().toLowerCase().endsWith(".xml")) {
	      		  fileContent = fileToString(file);
	        	} else {
	        		continue; // not xml
	        	}
	        	
	        	String applicationName = getDataFromXml(file ,"TYPE");
	        	String displayName = getDataFromXml(file ,"DISPLAY_NAME");
	        	String className = getDataFromXml(file ,"CLASS_NAME");
	        	
	        	toRet.put(applicationName, displayName);
				if (_isFirstInit) {
					applicationToPropertiesFile.put(applicationName, fileContent);
					classesMap.put(applicationName, className);
				}
	        }
        }
        
        // Set even when the folder was missing or empty, so such a first call leaves both maps
        // empty for the rest of the run.
        _isFirstInit  = false;
        return toRet;
   }

    /**
     * Reads one attribute of the first Attributes element in the file. If there is no such
     * element, the cast gives null and getAttribute throws; that is caught, and null is returned.
     */
    private static String getDataFromXml(File file, String attr) {
    	String returnValue = null;
    	
	    try {
		    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		    // Do not resolve external entities or DTDs
		    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    documentBuilderFactory.setExpandEntityReferences(false);
		    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		    Document document = documentBuilder.parse(file);
			document.getDocumentElement().normalize();
	
		    Element attributes = (Element) document.getElementsByTagName("Attributes").item(0);
		    returnValue = attributes.getAttribute(attr);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
    	return returnValue;
	}

	/**
	 * Rejoins lines with the platform line separator, so line endings are normalized and a
	 * separator always follows the last line; returns null if the file cannot be opened.
	 */
	private static String fileToString(File file) {
        StringBuilder fileContents = new StringBuilder((int)file.length());        
        Scanner scanner = null;
		try {
			scanner = new Scanner(file);
		} catch (FileNotFoundException e) {
			return null;
		}
        String lineSeparator = System.getProperty("line.separator");

        try {
            while(scanner.hasNextLine()) {        
                fileContents.append(scanner.nextLine() + lineSeparator);
            }
            return fileContents.toString();
        } finally {
            if (scanner != null)
                scanner.close();
        }
    }
    
   
    
    /**
     * Null for an unknown type, or before getSupportedApplications has run once.
     */
    public static String getApplicationProperties(String applicationType) {
       return applicationToPropertiesFile.get(applicationType);
    }
    
    /**
     * Ensures the maps are filled, adds the type's jar and the third-party jars to
     * extractorLoader, then loads and instantiates the mapped class. Any failure is printed, and
     * the method returns null.
     */
    public static IApplicationExtractor getExtractor(String type) {
    	getSupportedApplications();
   	
    	Object appInstance = null;
        try {
        	// Add built Jar to classpath
    		URL url = new URL(String.format("file:%s/Application.%s.jar", jarFolderPath, type));
        	addURL(url);
        	// Add 3rd party jars to classpath
        	add3dPartys();
        	
        	// An unknown type yields null here, and loading then fails into the catch below.
        	String classNameToBeLoaded = classesMap.get(type); 

    		Class<?> extractorClass = extractorLoader.loadClass(classNameToBeLoaded);
   		  	// Requires an accessible no-argument constructor on the loaded class.
   		  	appInstance = extractorClass.newInstance();       
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        // This cast is outside the try, so a class that does not implement IApplicationExtractor
        // throws ClassCastException to the caller.
        return (IApplicationExtractor) appInstance;
    }

	/**
	 * Adds every .jar in partyFolderPath; because addURL skips URLs already present, repeated
	 * getExtractor calls do not grow the loader. A missing folder adds nothing.
	 */
	private static void add3dPartys() throws MalformedURLException, IOException {
    	File directory = new File(partyFolderPath);
        File[] filesList = directory.listFiles();
        if (filesList != null) {
	        for (File file : filesList) {
	           if (file.getName().toLowerCase().endsWith(".jar")) {
	        	   URL url = new URL(String.format("file:" + file.getPath()));
	        	   addURL(url);
	           }
	        }
        }
    }

	/**
	 * Adds a URL to the extractor class loader through reflection on the protected addURL; a
	 * case-insensitive match against existing URLs skips duplicates.
	 */
	private static void addURL(URL u) throws IOException {

		// extractorLoader is the program's own URLClassLoader, a child of the system loader, which is
		// no URLClassLoader from Java 9 on; the reflective call needs java.net opened to the program.
	    URL[] urls = extractorLoader.getURLs();
	    for (int i = 0; i < urls.length; i++) {
	        if (urls[i].toString().equalsIgnoreCase(u.toString())) {
	           return;
	        }
	    }
	    try {
	        Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
	        method.setAccessible(true);
	        method.invoke(extractorLoader, u);
	    } catch (Throwable t) {
	        // Any reflection failure becomes an IOException, which getExtractor catches and prints
	        // before returning null.
	        throw new IOException("Error, could not add URL to system classloader");
	    }

	}

    
}
