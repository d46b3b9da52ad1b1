import java.io.File;
import java.io.IOException;

import org.apache.avro.Schema;

import work.eddiejamsession.avro.JamAvroNullify;

/**
 * Prints the schema in the .avsc file named on the command line, with every field made nullable.
 */
public class NullifyExample {

    public static void main(String[] args) throws IOException {
        Schema schema = new Schema.Parser().parse(new File(args[0]));
        System.out.println(JamAvroNullify.nullify(schema).toString(true));
    }
}
