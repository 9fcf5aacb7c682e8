precision mediump float;

uniform sampler2D u_Texture;
uniform float u_Xpos;
uniform float u_Ypos;
uniform float u_Time;
uniform float u_Decay;
uniform float u_Width;
uniform float u_Height;
uniform float u_Period;

varying vec2 v_TexCoordinate;

void main()
{
	// The touch lies at -(u_Xpos, u_Ypos) in this space: x is mirrored, and screen y runs down.
	vec2 p = 2.0 * gl_FragCoord.xy / vec2(u_Width, u_Height) - 1.0;
	vec2 d = p + vec2(u_Xpos, u_Ypos);
	float r = length(d);
	// Rings u_Period apart in phase move outward with time; at u_Decay 0 the picture is still.
	float wave = 0.02 * u_Decay * sin(r * u_Period - u_Time);
	gl_FragColor = texture2D(u_Texture, v_TexCoordinate + wave * d / max(r, 0.0001));
}
