uniform mat4 uMVPMatrix;
uniform mat4 uModelMatrix;
attribute vec3 aPosition;
attribute vec3 aNormal;
attribute vec2 textureCoord;
varying vec2 vTexCoord;
varying vec3 vWorldPos;
varying vec3 vNormal;

void main()
{
	vTexCoord = textureCoord;
	vWorldPos = (uModelMatrix * vec4(aPosition, 1.0)).xyz;
	vNormal = (uModelMatrix * vec4(aNormal, 0.0)).xyz;
	gl_Position = uMVPMatrix * vec4(aPosition, 1.0);
}
