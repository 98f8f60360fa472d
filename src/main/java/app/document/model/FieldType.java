/*
 * Ties each kind of form value to a numeric tag and to the DataStream calls that read and write
 * it. FormField writes typeId before the value, and on load resolves the tag with fromTypeId
 * before calling read, so each read must consume exactly what its write produced. Most writes cast
 * to one boxed type and throw ClassCastException on any other.
 */
package app.document.model;

import java.util.Date;

public enum FieldType {

	TEXT(0) {
		@Override
		Object read(DataStream stream) {
			return stream.readString();
		}

		@Override
		void write(DataStream stream, Object value) {
			stream.writeString((String) value);
		}
	}, LENGTH(1) {
		@Override
		Object read(DataStream stream) {
			return stream.readDouble();
		}

		@Override
		void write(DataStream stream, Object value) {
			stream.writeDouble((Double) value);
		}
	}, BOOL(2) {
		@Override
		Object read(DataStream stream) {
			// Only byte 1 reads as true; any other byte reads as false.
			return stream.readByte() == 1;
		}

		@Override
		void write(DataStream stream, Object value) {
			stream.writeByte((byte) (((Boolean) value) ? 1 : 0));
		}
	}, NUMBER(3) {
		@Override
		Object read(DataStream stream) {
			return stream.readDouble();
		}

		@Override
		void write(DataStream stream, Object value) {
			stream.writeDouble((Double) value);
		}
	}, SELECT_ONE(5) {
		@Override
		Object read(DataStream stream) {
			return stream.readInt();
		}

		@Override
		void write(DataStream stream, Object value) {
			stream.writeInt((Integer) value);
		}
	}, DATE(7) {
		@Override
		Object read(DataStream stream) {
			return new Date(stream.readLong());
		}

		@Override
		void write(DataStream stream, Object value) {
			stream.writeLong(((Date) value).getTime());
		}
	}, TABLE(8) {
		@Override
		Object read(DataStream stream) {
			// Reads nothing and returns null, matching a write that emits no bytes.
			return null;
		}

		@Override
		void write(DataStream stream, Object value) {

		}
	}, COLOR(9) {
		@Override
		Object read(DataStream stream) {
			return stream.readInt();
		}

		@Override
		void write(DataStream stream, Object value) {
			stream.writeInt((Integer) value);
		}
	};

	final int typeId;

	FieldType(int typeId) {
		this.typeId = typeId;
	}

	abstract Object read(DataStream stream);

	abstract void write(DataStream stream, Object value);

	/**
	 * Unknown ids, such as 4, fall back to TEXT, which then reads a string.
	 */
	static FieldType fromTypeId(int typeId) {
		for (FieldType type : FieldType.values()) {
			if (type.typeId == typeId) {
				return type;
			}
		}
		return TEXT;
	}

}
