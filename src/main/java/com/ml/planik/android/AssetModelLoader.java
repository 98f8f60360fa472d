/*
 * Reads binary 3D meshes from the app's models asset folder and keeps recently used ones in a
 * memory-bounded LRU cache. load first checks the cache by path. On a miss it parses the stream in
 * a fixed order (ids, bounding box, coordinates, normals, face indices) and caches the result.
 * setContext must be called before the first load that misses the cache.
 */
package com.ml.planik.android;

import android.content.Context;
import android.util.LruCache;

import app.render.mesh.MeshData;
import app.render.AppServices;

import java.io.DataInputStream;
import java.io.IOException;

public class AssetModelLoader implements AppServices.ItemLoader {
  /**
   * Shared empty mesh returned whenever a model fails to load, so load never returns null.
   */
  private static MeshData emptyModel = new MeshData(new int[] {}, new float[] {}, new float[] {},
      new short[] {}, 0, 0, 0, 0, 0, 0);

  /**
   * Capacity is 3 MiB, measured by sizeOf as approximate array bytes: 4 per id, coordinate and
   * normal, and 2 per face index. A mesh with 100 ids, 3000 coordinates, 3000 normals and 6000
   * faces counts as 400 + 12000 + 12000 + 12000 = 36400.
   */
  private final LruCache<String, MeshData> modelCache = new LruCache<String, MeshData>(3 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, MeshData value) {
      return value.getIds().length * 4 + value.getCoords().length * 4 + value.getNormals().length * 4
          + value.getFaces().length * 2;
    }
  };

  private Context context;

  @Override
  public MeshData load(String path) {
    MeshData model = modelCache.get(path);
    if (model == null) {
      DataInputStream input = null;
      try {
        input = new DataInputStream(context.getAssets().open("models/" + path));
        // A negative count makes the array allocation throw, and the catch below turns that into
        // the empty model.
        short count = input.readShort();
        int[] ids = new int[count];
        for (int i = 0; i < count; ++i) {
          ids[i] = input.readInt();
        }

        float xmin = input.readFloat();
        float ymin = input.readFloat();
        float zmin = input.readFloat();
        float xmax = input.readFloat();
        float ymax = input.readFloat();
        float zmax = input.readFloat();

        int coordsLength = input.readInt();
        float[] coords = new float[coordsLength];
        for (int i = 0; i < coordsLength; ++i) {
          // Coordinates are stored as shorts and scaled so that 32766 maps to 1.0; a stored 16383
          // becomes 0.5.
          coords[i] = input.readShort() / 32766.0F;
        }
        int normalsLength = input.readInt();
        float[] normals = new float[normalsLength];
        for (int i = 0; i < normalsLength; ++i) {
          // Normals use the same short scaling as coordinates.
          normals[i] = input.readShort() / 32766.0F;
        }
        int facesLength = input.readInt();
        short[] faces = new short[facesLength];
        for (int i = 0; i < facesLength; ++i) {
          faces[i] = input.readShort();
        }

        model = new MeshData(ids, coords, normals, faces, xmin, ymin, zmin, xmax, ymax, zmax);
      } catch (Exception e) {
        e.printStackTrace();
        // failed models are not cached
        return emptyModel;
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // Reached only when parsing succeeded.
      modelCache.put(path, model);
    }
    return model;
  }

  public void setContext(Context context) {
    this.context = context;
  }
}
