package app.gfx.util;

import android.opengl.GLES20;

import app.render.AppServices;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GlBufferFactory implements AppServices.PainterFactory {
    @Override
    public AppServices.PaintOps create(int size) {
        return new GlVertexBuffer(size);
    }

    // The float and int views share one direct buffer; the float view's position is the write cursor
    private static class GlVertexBuffer implements AppServices.PaintOps {
        private IntBuffer ints;
        private FloatBuffer floats;

        private GlVertexBuffer(int size) {
            // Capacity is counted in 4-byte slots, so size 256 allocates 1024 bytes; native order
            // lets GL read the floats and ints as written.
            ByteBuffer byteBuffer=ByteBuffer.allocateDirect(size * 4);
            byteBuffer.order(ByteOrder.nativeOrder());
            floats=byteBuffer.asFloatBuffer();
            // Both views start at byte zero, so an int put at slot p overwrites the float at slot
            // p.
            ints=byteBuffer.asIntBuffer();
        }

        @Override
        public void setColor(int color) {
            ((Buffer) floats).limit(color);
            ((Buffer) ints).limit(color);
        }

        @Override
        public void setStyle(int index) {
            // This is the byte count up to the limit, not the whole capacity.
            int size=floats.limit() * 4;
            // The offset is in bytes, four per slot, e.g. index 3 starts the update at byte 12.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 4 * index, size, floats);
        }

        @Override
        public void setStrokeWidth(float strokeWidth) {
            floats.put(strokeWidth);
        }

        // Packs three components, scaled to signed bytes, into one int slot
        @Override
        public void setRgb(float rf, float gf, float bf) {
            int p=floats.position();
            // Each component is scaled by 127 and masked to eight bits, so 1.0 gives 0x7F and -1.0
            // gives 0x81; the top byte stays zero.
            ints.put(p, ((int)(rf * 127)) & 0xFF | (((int)(gf * 127)) & 0xFF) << 8 |
                (((int)(bf * 127)) & 0xFF) << 16);
            ((Buffer) floats).position(p + 1);
        }

        // Swaps the lowest and third byte of the value; the top byte is dropped
        @Override
        public void setAlpha(int value) {
            int p=floats.position();
            // For 0x00112233 this stores 0x00332211.
            ints.put(p, 0xFF0000 & (value << 16) | 0xFF00 & value | 0xFF & (value >> 16));
            ((Buffer) floats).position(p + 1);
        }

        @Override
        public int getColor() {
            // The current slot index is the number of slots written since the cursor was last set.
            return floats.position();
        }

        @Override
        public void restore() {
            // This uploads the full capacity whatever the position, so unwritten slots are sent
            // too.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * floats.capacity(), floats, GLES20.GL_STATIC_DRAW);
        }

        @Override
        public void setMode(int mode) {
            ((Buffer) floats).position(mode);
        }
    }
}
