/*
 * Reads an entire CSV file into memory for scripts, split on the given delimiter with empty lines
 * skipped; the reader and parser are closed before returning.
 */
package psi.bioreactor.server.scripting;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class ScriptUtils {

    public static List<CSVRecord> readCsvFile(String file, char delim) throws FileNotFoundException, IOException {
        try (Reader reader = new FileReader(file);
             CSVParser parser = CSVFormat.newFormat(delim).withIgnoreEmptyLines().parse(reader)) {

            return parser.getRecords();
        }
    }

}
