/*
 * Checks JamAvroNullify with JUnit. nullify must turn every record field, including fields of
 * records nested in arrays and unions, into a union led by null with a null default, drop fields
 * typed plain null, and stop on a record that refers to itself. assureNullOnTheFirstPosition must
 * move or add null to the front and reject schemas that are not unions.
 */
package work.eddiejamsession.avro;

import static org.apache.avro.Schema.Type.NULL;
import static org.apache.avro.Schema.Type.UNION;
import static org.apache.avro.Schema.create;
import static org.apache.avro.Schema.createUnion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.junit.Test;

public class JamAvroNullifyTest {

    /**
     * Shared primitive schemas; the union checks below use Schema equality, not identity.
     */
    private static final Schema STRING = create(Schema.Type.STRING);
    private static final Schema INT = create(Schema.Type.INT);

    @Test
    public void nullifyMakesEveryRecordFieldNullable() {
        Schema source = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"User\",\"fields\":["
            + "{\"name\":\"id\",\"type\":\"int\",\"default\":5},"
            + "{\"name\":\"name\",\"type\":[\"string\",\"null\"]},"
            + "{\"name\":\"nothing\",\"type\":\"null\"},"
            + "{\"name\":\"items\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"Item\","
            + "\"fields\":[{\"name\":\"qty\",\"type\":\"int\"}]}}},"
            + "{\"name\":\"tags\",\"type\":{\"type\":\"map\",\"values\":\"string\"}},"
            + "{\"name\":\"inner\",\"type\":[\"string\",{\"type\":\"record\",\"name\":\"Inner\","
            + "\"fields\":[{\"name\":\"x\",\"type\":\"long\"}]}]},"
            + "{\"name\":\"color\",\"type\":{\"type\":\"enum\",\"name\":\"Color\",\"symbols\":[\"RED\"]}}]}");

        Schema result = JamAvroNullify.nullify(source);

        // "nothing" is left out of the expected names because its type is plain null, and the next
        // line expects it removed.
        assertNullable(result, "id", "name", "items", "tags", "inner", "color");
        assertNull(result.getField("nothing"));
        // "name" was already a union of string and null, so null moves to the front and is not
        // added a second time.
        assertEquals(Arrays.asList(create(NULL), STRING), result.getField("name").schema().getTypes());
        // Index 1 is the array branch because index 0 now holds null.
        Schema items = result.getField("items").schema().getTypes().get(1);
        assertNullable(items.getElementType(), "qty");
        assertEquals(STRING, result.getField("tags").schema().getTypes().get(1).getValueType());
        // Prepending null to ["string", Inner] shifts Inner from index 1 to 2, and Inner's own
        // field x must be nullified too.
        assertNullable(result.getField("inner").schema().getTypes().get(2), "x");
        // The enum keeps its source schema; only the field around it is wrapped.
        assertEquals(source.getField("color").schema(), result.getField("color").schema().getTypes().get(1));
        // Parsing again with default validation fails if any null default does not fit its union's
        // first branch.
        assertEquals(result, new Schema.Parser().setValidateDefaults(true).parse(result.toString()));
    }

    @Test
    public void nullifyEndsOnARecordThatRefersToItself() {
        Schema source = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Tree\",\"fields\":["
            + "{\"name\":\"value\",\"type\":\"int\"},"
            + "{\"name\":\"children\",\"type\":{\"type\":\"array\",\"items\":\"Tree\"}}]}");

        Schema result = JamAvroNullify.nullify(source);

        assertNullable(result, "value", "children");
        // assertSame shows the recursive "Tree" reference points at the new record itself, not at
        // the source or a copy.
        assertSame(result, result.getField("children").schema().getTypes().get(1).getElementType());
        assertEquals(result, new Schema.Parser().setValidateDefaults(true).parse(result.toString()));
    }

    @Test
    public void assureNullOnTheFirstPositionPutsNullFirstOnce() {
        // [string, null, int] becomes [null, string, int]: null moves first and the rest keep
        // their order.
        assertEquals(createUnion(create(NULL), STRING, INT),
            JamAvroNullify.assureNullOnTheFirstPosition(createUnion(STRING, create(NULL), INT)));
        assertEquals(createUnion(create(NULL), STRING, INT),
            JamAvroNullify.assureNullOnTheFirstPosition(createUnion(STRING, INT)));
    }

    @Test
    public void assureNullOnTheFirstPositionRefusesNonUnion() {
        AvroRuntimeException error = assertThrows(AvroRuntimeException.class,
            () -> JamAvroNullify.assureNullOnTheFirstPosition(STRING));
        // The message quotes the schema in its JSON form.
        assertEquals("Not a union: \"string\"", error.getMessage());
    }

    private static void assertNullable(Schema record, String... fieldNames) {
        // Names are compared in order, so a missing, extra or reordered field fails here before
        // the per-field checks.
        assertEquals(Arrays.asList(fieldNames), record.getFields().stream().map(Schema.Field::name)
            .collect(Collectors.toList()));
        for (Schema.Field field : record.getFields()) {
            assertEquals(UNION, field.schema().getType());
            assertEquals(NULL, field.schema().getTypes().get(0).getType());
            // JsonProperties.NULL_VALUE is Avro's marker for a JSON null default, which differs
            // from having no default.
            assertEquals(JsonProperties.NULL_VALUE, field.defaultVal());
        }
    }
}
