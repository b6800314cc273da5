/*
 * Teaches Glide to load SVG by chaining two stateless steps: a decoder parses a fetched
 * InputStream into an AndroidSVG document, and a transcoder renders that document into a
 * PictureDrawable. A request for a Drawable whose data is SVG therefore goes stream, then SVG,
 * then PictureDrawable. Parse errors surface as IOException, which Glide treats as a failed
 * decode.
 */
package work.cpan.tv.svg;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.module.GlideModule;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Teaches Glide SVG, the format of the file-type icons: a downloaded stream is parsed to an SVG
 * document and drawn into a PictureDrawable, so plain Drawable requests load SVG URLs too. Declared
 * in the manifest as a GlideModule.
 */
public class SvgModule implements GlideModule {

    /**
     * Nothing is changed here, so the builder keeps Glide's defaults.
     */
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append places the decoder after any already registered for InputStream, so those get the
        // stream first and this one is tried when they do not apply.
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }

    static class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) {
            // Accepting every stream means a non-SVG stream is rejected only when decode fails to
            // parse it.
            return true;
        }

        @Override
        public Resource<SVG> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) throws IOException {
            try {
                // The requested width and height are not used; the document keeps the size it
                // declares.
                return new SimpleResource<>(SVG.getFromInputStream(source));
            } catch (SVGParseException e) {
                // Wrapping is needed because decode may only throw IOException; the parse error
                // stays available as the cause.
                throw new IOException("not an SVG document", e);
            }
        }
    }

    static class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

        @Override
        public Resource<PictureDrawable> transcode(@NonNull Resource<SVG> toTranscode, @NonNull Options options) {
            // renderToPicture records the whole document into a Picture at its own size, and the
            // drawable replays that Picture whenever it is drawn.
            return new SimpleResource<>(new PictureDrawable(toTranscode.get().renderToPicture()));
        }
    }
}
