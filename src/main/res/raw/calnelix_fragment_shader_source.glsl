precision mediump float;
uniform sampler2D uTexture;
varying vec2 vTexCoordinate;

void main() {
    // the frame is a luminance texture: gray in r, g and b
    float luminance = texture2D(uTexture, vTexCoordinate).r;
    gl_FragColor = vec4(luminance, luminance, luminance, 1.0);
}
