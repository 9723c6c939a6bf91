/*
 * Registers the Copilot pieces as Spring beans: expression functions, the streaming data store,
 * the client supplier, and a cleanup task for the Copilot document folder. One
 * CopilotStreamingDataStore bean is injected into the client supplier and into the get and
 * clean-up streamed-data functions, so under Spring's default singleton scope they all share the
 * same store. Content services are obtained in an administrator context. For the PDF function and
 * the folder this happens once, at bean creation. The cleanup task instead gets a supplier that
 * looks the service up on each call.
 */
package com.torneno.copilot;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.ExtendedContentService;
import com.torneno.copilot.clients.CopilotClientSupplier;
import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.copilot.datastore.CopilotStreamingDataStoreImpl;
import com.torneno.copilot.folder.CopilotDocumentFolderConfiguration;
import com.torneno.copilot.folder.CopilotFolder;
import com.torneno.copilot.folder.CopilotFolderCleanupTask;
import com.torneno.copilot.functions.CleanUpCopilotStreamedDataFunction;
import com.torneno.copilot.functions.ExtractPdfContentFunction;
import com.torneno.copilot.functions.GetCopilotMaxTokenCountForModelFunction;
import com.torneno.copilot.functions.GetCopilotStreamedDataFunction;
import com.torneno.copilot.functions.GetCopilotTokenCount;
import com.torneno.copilot.functions.GetSupportedCopilotModelFunction;
import com.torneno.copilot.functions.GetSyntacticallyCorrectExpressionFunction;
import com.torneno.copilot.functions.InvalidateCachedSupportedCopilotModelFunction;
import com.torneno.copilot.functions.SendCopilotCompletionFunction;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.microsoftazure.encryption.MicrosoftAzureEncryptionService;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suite.cfg.ProxyConfigurationData;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CopilotSpringConfig {

    /**
     * Declares the toggle under its key with true as the second argument; no bean in this class
     * reads it.
     */
    @Bean
    public FeatureToggleDefinition pdfToInterfaceFeatureToggle() {
        return new FeatureToggleDefinition("ae.sites-portals-navigation.pdf-to-interface", true);
    }

    @Bean
    public SendCopilotCompletionFunction sendCopilotCompletionFunction(CopilotClientSupplier copilotClientSupplier) {
        return new SendCopilotCompletionFunction(copilotClientSupplier);
    }

    @Bean
    public GetSupportedCopilotModelFunction getSupportedCopilotModelFunction(CopilotClientSupplier copilotClientSupplier) {
        return new GetSupportedCopilotModelFunction(copilotClientSupplier);
    }

    @Bean
    public CleanUpCopilotStreamedDataFunction cleanUpCopilotStreamedDataFunction(CopilotStreamingDataStore streamingDataStore) {
        return new CleanUpCopilotStreamedDataFunction(streamingDataStore);
    }

    @Bean
    public GetCopilotStreamedDataFunction getCopilotStreamedData(CopilotStreamingDataStore streamingDataStore) {
        return new GetCopilotStreamedDataFunction(streamingDataStore);
    }

    @Bean
    public ExtractPdfContentFunction extractPdfContentFunction(SpringSecurityContext springSecurityContext, LegacyServiceProvider legacyServiceProvider) {
        // runAsAdmin is evaluated once here, so the function keeps the single service instance
        // obtained under the admin context rather than looking it up per call.
        ExtendedContentService extendedContentService = springSecurityContext.runAsAdmin(legacyServiceProvider::getExtendedContentService);
        return new ExtractPdfContentFunction(extendedContentService);
    }

    @Bean
    public InvalidateCachedSupportedCopilotModelFunction invalidateCachedSupportedCopilotModelFunction() {
        return new InvalidateCachedSupportedCopilotModelFunction();
    }

    /**
     * Only these six functions are exposed through this FunctionSupplier; the completion, clean-up
     * and cache-invalidation functions are beans but are not put in the map.
     */
    @Bean
    public FunctionSupplier getCopilotFunctions(
        ExtractPdfContentFunction extractPdfContentFunction,
        GetCopilotStreamedDataFunction getCopilotStreamedData,
        GetSupportedCopilotModelFunction getSupportedCopilotModelFunction) {

        // Guava's builder fails at build() if two FN_ID keys are equal, so a duplicate id stops
        // bean creation. The last three functions are created inline rather than as beans, so
        // nothing else can inject these instances.
        ImmutableMap<Id, Function> fns = ImmutableMap.<Id, Function>builder()
            .put(ExtractPdfContentFunction.FN_ID, extractPdfContentFunction)
            .put(GetCopilotStreamedDataFunction.FN_ID, getCopilotStreamedData)
            .put(GetSupportedCopilotModelFunction.FN_ID, getSupportedCopilotModelFunction)
            .put(GetSyntacticallyCorrectExpressionFunction.FN_ID, new GetSyntacticallyCorrectExpressionFunction())
            .put(GetCopilotTokenCount.FN_ID, new GetCopilotTokenCount())
            .put(GetCopilotMaxTokenCountForModelFunction.FN_ID, new GetCopilotMaxTokenCountForModelFunction())
            .build();

        return new FunctionSupplier(fns);
    }

    @Bean
    public CopilotStreamingDataStore getStreamingDataStore() {
        // The store wraps the cache instance returned by AppianCacheFactory.
        return new CopilotStreamingDataStoreImpl(AppianCacheFactory.getInstance());
    }

    @Bean
    public CopilotClientSupplier copilotClientSupplier(CopilotStreamingDataStore streamingDataStore,
                                                       ProxyConfigurationData proxyConfigurationData,
                                                       MicrosoftAzureEncryptionService microsoftAzureEncryptionService) {
        return new CopilotClientSupplier(streamingDataStore, proxyConfigurationData, microsoftAzureEncryptionService);
    }

    @Bean
    public CopilotFolder copilotFolder() {
        // The content service is looked up once with the administrator service context and then
        // kept by the folder.
        ContentService contentService = ServiceLocator.getContentService(ServiceContextFactory.getAdministratorServiceContext());
        return new CopilotFolder(contentService);
    }

    @Bean
    public CopilotDocumentFolderConfiguration copilotDocumentFolderConfiguration() {
        return new CopilotDocumentFolderConfiguration();
    }

    @Bean
    public CopilotFolderCleanupTask copilotDocumentCleanupTask(LegacyServiceProvider legacyServiceProvider,
                                                               CopilotFolder copilotFolder,
                                                               CopilotDocumentFolderConfiguration copilotDocumentFolderConfiguration) {
        // Unlike the PDF function, the task gets a supplier, so each call runs a fresh
        // admin-context lookup of the extended content service instead of reusing one instance.
        return new CopilotFolderCleanupTask(() -> SpringSecurityContextHelper.runAsAdmin(legacyServiceProvider::getExtendedContentService),
            copilotFolder,
            copilotDocumentFolderConfiguration);
    }
}
