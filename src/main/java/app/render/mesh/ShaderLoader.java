/*
 * Builds the GLES 2.0 program used to shade meshes: a vertex shader passing color plus the
 * MVP-transformed position and normal, and a fragment shader applying distance-attenuated diffuse
 * light. compileProgram links any vertex and fragment pair and checks GL errors after each stage.
 */
package app.render.mesh;

import android.opengl.GLES20;

class ShaderLoader {
 
	static int createDefaultProgram(GlContext gl) {
		String vs =
		    "uniform mat4 u_MVPMatrix;"
		    + "uniform mat4 u_MVMatrix;"
		    +
		    "attribute vec4 a_Position;"
		    + "attribute vec3 a_Normal;"
		    + "attribute vec3 a_Color;"
		    +
		    "varying vec3 v_Position;"
		    + "varying vec3 v_Normal;"
		    + "varying vec3 v_Color;"
			+
		    "void main() "
		    + "{"
		    +
		    "  v_Position = vec3(u_MVPMatrix * a_Position);"
				+
			"  v_Color = a_Color;"
				+
			"  v_Normal = vec3(u_MVPMatrix * vec4(a_Normal, 0.0));"
				+
			"  gl_Position = u_MVPMatrix * a_Position;"
				+
			"}";
		// Brightness is 0.6 ambient plus 0.4 times diffuse, with diffuse scaled by 1 / (1 + 0.015
		// d²); at d = 10 that factor is 1 / 2.5 = 0.4. Color is multiplied by u_Alpha, giving
		// premultiplied output.
		String fs =
		    "precision mediump float;"
		    + "uniform vec3 u_LightPos;"
		    + "uniform float u_Alpha;"
		    +
		    "varying vec3 v_Position;"
		    + "varying vec3 v_Normal;"
		    + "varying vec3 v_Color;"
			+
		    "void main() "
		    + "{"
		    +
		    "  float distance = length(u_LightPos - v_Position);"
				+
			"  vec3 lightVector = normalize(u_LightPos - v_Position);"
				+
			"  float diffuse = max(dot(normalize(v_Normal), lightVector), 0.0);"
				+
			"  diffuse = diffuse * (1.0 / (1.0 + (0.015 * distance * distance)));"
				+
			"  float mult = 0.6 + 0.4*diffuse;"
				+
			"  gl_FragColor = vec4(v_Color*mult*u_Alpha, u_Alpha);"
				+
			"}";
		return compileProgram(gl, vs, fs, "");
	}

	static int compileProgram(GlContext gl, String vs, String fs, String methodName) {
		// Shader handles come from gl.logger.indexOf, given the shader type and source.
		int vertexShader = gl.logger.indexOf(GLES20.GL_VERTEX_SHADER, vs);
		int fragmentShader = gl.logger.indexOf(GLES20.GL_FRAGMENT_SHADER, fs);
		int program = GLES20.glCreateProgram();
		gl.checkGlError((new StringBuilder()).append("s.gs#1-").append(methodName).toString());
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		gl.checkGlError((new StringBuilder()).append("s.gs#2-").append(methodName).toString());
		// Shaders are detached and deleted after linking; the linked program keeps its executable,
		// so only the program handle outlives this call.
		GLES20.glDetachShader(program, vertexShader);
		GLES20.glDetachShader(program, fragmentShader);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		gl.checkGlError((new StringBuilder()).append("s.gs#3-").append(methodName).toString());
		return program;
	}
}
