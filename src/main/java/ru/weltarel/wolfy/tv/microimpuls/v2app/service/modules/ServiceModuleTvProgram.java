/*
 * Keeps the id of the current TV channel, -1 until setCurrentChannelId is called; its callback
 * interface and its login event handler are empty.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class ServiceModuleTvProgram extends ServiceModule<ServiceModuleTvProgram.Callback> {

	private int currentChannelId = -1;
	public static interface Callback {

	}

	public ServiceModuleTvProgram(TvService tvService) throws IllegalStateException {
		super(tvService);
	}

	public void setCurrentChannelId(int currentChannelId) {
		this.currentChannelId = currentChannelId;
	}

	public int getCurrentChannelId() {
		return currentChannelId;
	}

	@Subscribe
	public void onEvent(OnLoadedLoginEvent event) {

	}

}
