/*
 * Downloads the application configuration from the server, builds its functionality, colour and
 * publisher sections from the raw parameter groups it carries, and then copies those three
 * sections onto the shared ApplicationConfiguration instance.
 */
package com.mellabex.library.appconfig;

import android.content.Context;

import com.mellabex.library.R;
import com.mellabex.library.model.appconfig.ApplicationConfiguration;
import com.mellabex.library.model.appconfig.ColorConfiguration;
import com.mellabex.library.model.appconfig.FunctionalityConfiguration;
import com.mellabex.library.model.appconfig.PublisherConfiguration;
import com.mellabex.library.utils.MellabexServerCommunications;

public class ApplicationConfigurationUpdateCommand {
    public static void fetchDataFromServer(Context context) throws Exception {
        ApplicationConfiguration appConfigTemp = MellabexServerCommunications.getApplicationConfiguration();
        // A null response is the only failure checked here; it stops the process before any
        // section is built, using the localized error title string as the exception message.
        if(appConfigTemp == null) throw new Exception(context.getString(R.string.err_mellabex_title));

        FunctionalityConfiguration functionalityTemp = new FunctionalityConfiguration(context, appConfigTemp.getApplicationConfigParameter());
        appConfigTemp.setFunctionality(functionalityTemp);

        ColorConfiguration colorConfigurationTemp = new ColorConfiguration(context, appConfigTemp.getApplicationInstanceParameters());
        appConfigTemp.setColor(colorConfigurationTemp);

        PublisherConfiguration publisherConfigurationTemp = new PublisherConfiguration(context, appConfigTemp.getPublisherParameters());
        appConfigTemp.setPublisher(publisherConfigurationTemp);

        // Runs last, so a failure while building any section leaves the shared configuration as it
        // was.
        resetAppConfigurationData(appConfigTemp);
    }

    private static void resetAppConfigurationData(ApplicationConfiguration appConfigurationTemp) {
        ApplicationConfiguration.getInstance().setFunctionality(appConfigurationTemp.getFunctionality());
        ApplicationConfiguration.getInstance().setColor(appConfigurationTemp.getColor());
        ApplicationConfiguration.getInstance().setPublisher(appConfigurationTemp.getPublisher());
    }
}
