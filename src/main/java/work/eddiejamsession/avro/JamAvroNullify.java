package work.eddiejamsession.avro;

import static org.apache.avro.Schema.Type.NULL;
import static org.apache.avro.Schema.Type.UNION;
import static org.apache.avro.Schema.create;
import static org.apache.avro.Schema.createArray;
import static org.apache.avro.Schema.createMap;
import static org.apache.avro.Schema.createUnion;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.avro.Schema;
import org.codehaus.jackson.node.NullNode;

/**
 * Provides tools to transform non-nullable schema/ field to a nullable.
 */
public class JamAvroNullify {

    /** The records that nullify is converting on this thread, by source record, so that recursion ends. */
    private static final ThreadLocal<Map<Schema, Schema>> RECORDS_IN_PROGRESS =
        ThreadLocal.withInitial(IdentityHashMap::new);

    /**
     * Make every field in a schema nullable.
     *
     * @param sourceSchema the schema to transform
     * @return the transformed schema; record fields of type null are dropped
     */
    public static Schema nullify(Schema sourceSchema) {
        switch (sourceSchema.getType()) {
            case RECORD: {
                Schema inProgress = RECORDS_IN_PROGRESS.get().get(sourceSchema);
                if (inProgress != null) { // a record that refers to itself gets the record being built
                    return inProgress;
                }
                ArrayList<Schema.Field> destinationFields = new ArrayList<>();
                Schema destinationRecord = Schema.createRecord(sourceSchema.getName(), sourceSchema.getDoc(),
                    sourceSchema.getNamespace(), sourceSchema.isError());
                RECORDS_IN_PROGRESS.get().put(sourceSchema, destinationRecord);
                try {
                    sourceSchema.getFields().forEach(sourceField -> {

                        Schema targetFieldSchema;
                        if (!sourceField.schema().getType().equals(UNION)) { // field that is not a union
                            if (!sourceField.schema().getType().equals(NULL)) { // that is not null itself
                                // For example, a field of type int becomes the union of null and int,
                                // with a default of null.
                                targetFieldSchema = assureNullOnTheFirstPosition(createUnion(sourceField.schema()));
                            } else {
                                // A field whose only type is null holds nothing, so it is omitted from
                                // the result.
                                targetFieldSchema = null; // field of type null - marked for deletion
                            }
                        } else {
                            // For example, the union of string and null becomes the union of null and
                            // string.
                            targetFieldSchema = assureNullOnTheFirstPosition(sourceField.schema());
                        }

                        if (targetFieldSchema != null) { // skip the field if it has been marked for deletion
                            // The null default is only valid because null was moved to the first
                            // branch, since Avro checks a union field's default against its first
                            // branch. Recursing on the union then nullifies each branch, and the null
                            // branch comes back unchanged.
                            Schema.Field targetField =
                                new Schema.Field(sourceField.name(), nullify(targetFieldSchema), sourceField.doc(),
                                    NullNode.getInstance());
                            destinationFields.add(targetField);
                        }
                    });
                    destinationRecord.setFields(destinationFields);
                } finally {
                    RECORDS_IN_PROGRESS.get().remove(sourceSchema);
                }
                return destinationRecord;
            }

            case ARRAY: {
                return createArray(nullify(sourceSchema.getElementType()));
            }

            case MAP: {
                return createMap(nullify(sourceSchema.getValueType()));
            }

            case UNION: {
                LinkedList<Schema> targetUnionSchemas = new LinkedList<>();
                for (Schema sourceUnionSchema : sourceSchema.getTypes()) {
                    targetUnionSchemas.add(nullify(sourceUnionSchema));
                }
                // Nested unions get no added null here; only record fields are made nullable.
                return createUnion(targetUnionSchemas);
            }

            case ENUM:
            case FIXED:
            case STRING:
            case BYTES:
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BOOLEAN:
            case NULL: {
                return sourceSchema;
            }

            default:
                throw new RuntimeException("Unknown type: " + sourceSchema);
        }
    }

    /**
     * Put the NULL type at the first position in the union, adding it if it is missing.
     *
     * @param sourceSchema that has been verified to be of type UNION.
     * @return A new union schema with null in the first position.
     */
    public static Schema assureNullOnTheFirstPosition(Schema sourceSchema) {
        LinkedList<Schema> targetUnionTypes = new LinkedList<>(sourceSchema.getTypes());
        // This drops any existing null so that addFirst does not create a duplicate, which Avro
        // unions reject.
        targetUnionTypes.remove(create(NULL));
        targetUnionTypes.addFirst(create(NULL));
        return createUnion(targetUnionTypes);
    }

}
