package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.ClientData;

/**
 * Класс загрузки изображений каналов с помощью Picasso или из кэша.
 */
public class IconViewWorker {

	private final Context context;
	private final boolean usePermanentCache;
	private int errorResDrawable = R.drawable.channel_blank_icon;
	private Callback callback = null;

	public IconViewWorker(Context context, boolean usePermanentCache){
		this.context = context;
		this.usePermanentCache = usePermanentCache;
	}

	public IconViewWorker setDefaultImage(@DrawableRes int drawableRes){
		this.errorResDrawable = drawableRes;
		return this;
	}

	public IconViewWorker setLoadingCallback(Callback callback){
		this.callback = callback;
		return this;
	}

	/**
	 * Null or empty input does nothing. A URL starting with "/" is relative: it gets the icons
	 * base URL prepended when that base is non-empty, and is otherwise used as it is.
	 */
	public void setIconFromCacheOrReload(ImageView imageView, String iconURL){
		if(imageView != null && iconURL != null && !"".equals(iconURL)){
			loadWithPicasso(imageView,
					iconURL.startsWith("/") && !"".equals(ClientData.getIconsBaseUrl())
							? (ClientData.getIconsBaseUrl() + iconURL)
							: iconURL);
		}
	}

	/**
	 * Метод загрузки изображения в imageView, если включено использование постоянного кэша, используется метод loadFromCache
	 * @param channelIconView ImageView для загрузки изображения
	 * @param iconURL Адрес изображения для загрузки (полный)
	 */
	private void loadWithPicasso(ImageView channelIconView, String iconURL){
		try {
			if(usePermanentCache){
				loadFromCache(channelIconView, iconURL);
			} else {
				downloadWithPicasso(channelIconView, iconURL);
			}
		} catch (IllegalArgumentException e){
			Logger.debugCapture("ImageView destroyed before loading done " + e.getMessage());
		} catch (Exception e){
			Logger.captureException(e, Logger.ErrorLevel.ERROR, "Error loading image");
		}

	}

	/**
	 * Метод загрузки изображения из кэша. Вызывает метод downloadWithPicasso в качестве коллбэка ошибки загрузки
	 * @param imageView ImageView для загрузки изображения
	 * @param imageUrl Адрес изображения для загрузки (полный)
	 */
	private void loadFromCache(final ImageView imageView, final String imageUrl){
		if(context != null && imageView != null){
			// Tries the local cache only. On a miss, onError falls back to a network download.
			Picasso.with(context).load(imageUrl).networkPolicy(NetworkPolicy.OFFLINE).into(imageView, new Callback() {
				@Override
				public void onSuccess(){

				}

				@Override
				public void onError(){
					downloadWithPicasso(imageView, imageUrl);
				}
			});
		}
	}

	/**
	 * Метод загрузки изображения по URL.
	 *
	 * @param imageView ImageView для загрузки изображения
	 * @param imageUrl  адрес изображения для загрузки (полный)
	 */
	private void downloadWithPicasso(ImageView imageView, final String imageUrl){
		if(context != null && imageView != null){

			// обработчик завершения загрузки (обработчик ошибки загрузки в алгоритме)
			if(this.callback == null){
				callback = new Callback() {
					@Override
					public void onSuccess(){

					}

					@Override
					public void onError(){
						Log.v("Picasso", "Could not fetch image");
					}
				};
			}

			// Если imageUrl пустой, загружаем изображение по умолчанию из ресурсов
			if(TextUtils.isEmpty(imageUrl)){
				// Dimensions of -1 are passed through to resizeDimen as they stand. This branch is
				// only reachable when this method is called directly with an empty URL.
				Picasso.with(context).load(errorResDrawable).noFade().resizeDimen(-1, -1).into(imageView, callback);
			} else {
				Picasso.with(context).load(imageUrl).error(errorResDrawable).into(imageView, callback);
			}
		}
	}
}
