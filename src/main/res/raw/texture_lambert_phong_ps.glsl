precision mediump float;
uniform sampler2D texture1;
uniform vec3 uLightPos;
uniform vec3 uLightColor;
uniform float uAmbient;
uniform vec3 uEyePos;
varying vec2 vTexCoord;
varying vec3 vWorldPos;
varying vec3 vNormal;

void main()
{
	vec3 n = normalize(vNormal);
	vec3 l = normalize(uLightPos - vWorldPos);
	vec3 e = normalize(uEyePos - vWorldPos);
	float diffuse = max(dot(n, l), 0.0);
	float specular = pow(max(dot(reflect(-l, n), e), 0.0), 32.0);
	vec4 texel = texture2D(texture1, vTexCoord);
	gl_FragColor = vec4(texel.rgb * (uAmbient + diffuse * uLightColor) + specular * uLightColor, texel.a);
}
