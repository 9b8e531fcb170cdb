package unsw.cse.mica.util;

import java.io.File;
import java.io.FileFilter;

/**
 * <p>A file filter to search for *.xml files
 *
 **/
public class XMLFilter implements FileFilter {

    public XMLFilter() {
    }

    public boolean accept (File f) {
	// Case-sensitive: ".XML" is rejected, and a directory whose name ends in ".xml" is accepted.
	return f.getName().endsWith (".xml");
    }
}
