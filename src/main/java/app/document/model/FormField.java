/*
 * A named, typed form field with an id and a FieldValue codec, persisted as type tag, name, value,
 * id and codec tag in that order; the stream constructor and write must stay in step.
 */
package app.document.model;

public class FormField {

	public final String name;
	public final FieldType type;
	public final FieldValue codec;
	public Object value;
	public final int id;

	public FormField(FieldType type, String name, Object value, int id, FieldValue codec) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.id = id;
		this.codec = codec;
	}

	protected FormField(DataStream stream) {
		this.type = FieldType.fromTypeId(stream.readInt());
		this.name = stream.readString();
		this.value = this.type.read(stream);
		this.id = stream.readInt();
		// The codec is null when the stored tag is unknown.
		this.codec = FieldValue.ValueFactory.create(stream);
	}

	public void write(DataStream stream) {
		stream.writeInt(this.type.typeId);
		stream.writeString(this.name);
		this.type.write(stream, this.value);
		stream.writeInt(this.id);
		this.codec.write(stream);
	}

}
