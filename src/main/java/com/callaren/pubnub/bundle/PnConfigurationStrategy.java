/*
 * Lets a bundle derive its PnConfiguration from the application's Dropwizard configuration.
 */
package com.callaren.pubnub.bundle;

import io.dropwizard.Configuration;

public interface PnConfigurationStrategy<T extends Configuration> {
      PnConfiguration getPnConfiguration(T config);
}
