package ru.prinoto.stickman.editor2.images;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.signature.ObjectKey;
import com.zalivka.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.SceneHelper;

/**
 * Glide's loader for the thumbnail models of the app's own files (declared in the manifest as a
 * GlideModule): "saved:<name>" is the thumbnail inside the saved scene SAVED_DIR/<name>.ats, and
 * "fitem:<path>" the one inside the item file at path. Both are the archive's icon entry.
 */
public class ThumbsGlideModule implements GlideModule {
    public static final String SAVED = "saved:";
    public static final String ITEM = "fitem:";

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(String.class, InputStream.class, new ModelLoaderFactory<String, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new ThumbLoader();
            }

            @Override
            public void teardown() {
            }
        });
    }

    private static class ThumbLoader implements ModelLoader<String, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
            return new LoadData<>(new ObjectKey(model), new ThumbFetcher(model));
        }

        @Override
        public boolean handles(@NonNull String model) {
            return model.startsWith(SAVED) || model.startsWith(ITEM);
        }
    }

    private static class ThumbFetcher implements DataFetcher<InputStream> {
        private final String mModel;

        ThumbFetcher(String model) {
            mModel = model;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            String archive = mModel.startsWith(SAVED)
                    ? StickmanApp.getSaveArchiveName(mModel.substring(SAVED.length()))
                    : mModel.substring(ITEM.length());
            try {
                callback.onDataReady(new ByteArrayInputStream(
                        ZipUtils.fetchFileAsByteArray(archive, SceneHelper.ENTRY_ICON).toByteArray()));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
