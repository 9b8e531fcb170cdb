package unsw.cse.mica.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.xml.sax.Attributes;

/**
 * Provides some useful utility methods
 *
 *
 **/
public class MicaUtils {

  /**
   * The format for all data operations to and from the server
   **/
  public final static String MICA_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

  /**
   * Returns a current timestamp in the MICA timestamp format.
   **/
  public static String currentTimeToString() {
    return timeToString(System.currentTimeMillis());
  }
  
  /**
   * Converts a long time (in milliseconds since 1970) into a String
   * according to the MICA timestamp format.
   **/
  public static String timeToString(long t) {
    // A new formatter per call, because SimpleDateFormat instances are not thread-safe and these
    // methods are static. The default time zone is used.
    SimpleDateFormat formatter = new SimpleDateFormat(MICA_TIMESTAMP_FORMAT);
    return formatter.format(new Date(t));
  }

  /**
   * Converts a string time (format according to MICA timestamp format) into a long
   * value representing milliseconds since 1970.
   **/
  public static long stringToTime(String value) {
    SimpleDateFormat formatter = new SimpleDateFormat(MICA_TIMESTAMP_FORMAT);
    try {
      // Needs a non-empty value; one matching pair of double or single quotes is stripped.
      char first = value.charAt(0);
      char last = value.charAt(value.length()-1);
      if (first=='\"' && last=='\"') {
        value = value.substring(1,value.length()-1);
      }
      else if (first=='\'' && last=='\'') {
        value = value.substring(1,value.length()-1);
      }
      return formatter.parse(value).getTime();
    } catch (ParseException pe) {
      // A parse failure returns 0, which cannot be told apart from the epoch itself.
      System.err.println("Error parsing date string '"+value+"', returning time 0");
      pe.printStackTrace();
      return 0;
    }        
  }
  
  /**
   * Replaces all XML specical characters with their XML escaped equivalents
   **/
  public static String escape(String value) {
    // '&' goes first so the entities added below are not escaped again: "<" becomes "&lt;", not
    // "&amp;lt;".
    value = replaceAll(value, "&", "&amp;");
    value = replaceAll(value, "<", "&lt;");
    value = replaceAll(value, ">", "&gt;");
    value = replaceAll(value, "\'", "&apos;");
    value = replaceAll(value, "\"", "&quot;");
    return value;
  }
  
  /**
   * Replaces all XML escaped characters with their regular strings
   **/
  public static String unescape(String value) {
    value = replaceAll(value, "&quot;", "\"");
    value = replaceAll(value, "&apos;", "\'");
    value = replaceAll(value, "&gt;", ">");
    value = replaceAll(value, "&lt;", "<");
    // "&amp;" goes last so "&amp;lt;" ends as the text "&lt;", not "<".
    value = replaceAll(value, "&amp;", "&");
    return value;
  }

  /**
   * Replaces all occurrences of a search string in a given string by the
   * replacement string.
   **/
  public static String replaceAll(String value, String search, String replace) {
    StringBuffer buffer = new StringBuffer();
    int last = 0;
    int lastfound = value.indexOf(search, last);
    // The search resumes after each match, so inserted text is never rescanned and matches do not
    // overlap: ("aaa", "aa", "b") gives "ba".
    while (lastfound>-1 && last<value.length()) {
      buffer.append(value.substring(last, lastfound));
      buffer.append(replace);
      last = lastfound + search.length();
      lastfound = value.indexOf(search, last);
    }
    buffer.append(value.substring(last, value.length()));
    return buffer.toString();
  }

  /**
   * Replaces all occurrences in value of strings of the form 
   * "${property name}" with the property value stored in properties. 
   * Property names in value must exactly match those in properties.
   **/
  public static String replaceAll(String value, Properties properties) {
    for (Iterator i = properties.keySet().iterator();i.hasNext();) {
        String key = (String)i.next();
        String replacement = properties.getProperty(key);
        // Keys come in hash order, so a replacement that itself holds "${...}" may or may not be
        // expanded. Unknown placeholders stay as they are.
        value = replaceAll(value, "${"+key+"}", replacement);        
    }
    return value;
  }

  /**
   * Converts attributes into a single string
   **/
  public static String toString(Attributes attrs) {
    StringBuffer buf = new StringBuffer();
    buf.append("[");
    for (int i=0;i<attrs.getLength();i++) {
      if (i>0) buf.append(" ");
      buf.append(attrs.getQName(i)+"="+attrs.getValue(i));
    }
    buf.append("]");
    return buf.toString();    
  }
    
  /**
   * <p>Loads a properties file given as a path; the part after the last '/'
   * is the file name, the part before it the resource folder.</p>
   */
  public static Properties load(String path) {
      // "config/mica.properties" gives file "mica.properties" in folder "config"; a leading '/'
      // only (pos 0) keeps the whole path as the file name.
      int pos = path.lastIndexOf('/');
      if (pos>0)
          return load(path.substring(pos+1),path.substring(0,pos),true,true);
      else return load(path,null,true, true);
  }

  /**
   * <p>Loads a properties file from the class path resource, then optionally
   * overlays it with the file of the same name in the user home folder and
   * in the current folder.</p>
   */
  public static Properties load(String filename,
                               String folder,
                               boolean useHomeFolder,
                               boolean useCurrentFolder) {
      Properties props = new Properties();

      // load default properties from within jar/classes
      InputStream is = null;

      if (folder!=null)
          // resource names take '/' on every system
          is = ClassLoader.getSystemResourceAsStream(folder+"/"+filename);
      else
          is = ClassLoader.getSystemResourceAsStream(filename);

      // A missing resource leaves the properties empty without any error.
      if (is!=null) {
          try (InputStream in = is) {
              props.load(in);
          }
          catch (IOException io) {
              Debug.dp(Debug.IMPORTANT,"Error reading properties file "+folder+"/"+filename+": "+io.toString());
          }
      }

      if (useHomeFolder) {
          // look for user home folder
          File home = new File(System.getProperty("user.home"),filename);
          if (home.exists()) {
              try (InputStream in = new FileInputStream(home)) {
                  // The earlier layer becomes the defaults, so home-folder values override it and
                  // getProperty falls back to it. keySet() of the result lists only this layer's
                  // own keys.
                  Properties tmp = new Properties(props);
                  tmp.load(in);
                  // Assigned only after a successful load, so a read error keeps the previous
                  // layer.
                  props = tmp;
              }
              catch (IOException io) {
                  Debug.dp(Debug.IMPORTANT,"Error reading properties file "+home.getAbsolutePath()+": "+io.toString());
              }
          }
      }

      if (useCurrentFolder) {
          // look for current file
          File cur = new File(filename);
          if (cur.exists()) {
              try (InputStream in = new FileInputStream(cur)) {
                  Properties tmp = new Properties(props);
                  tmp.load(in);
                  props = tmp;
              }
              catch (IOException io) {
                  Debug.dp(Debug.IMPORTANT,"Error reading properties file "+cur.getAbsolutePath()+": "+io.toString());
              }
          }
      }
      return props;
  }
}
