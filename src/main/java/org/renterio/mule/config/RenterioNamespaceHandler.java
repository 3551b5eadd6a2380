/*
 * Registers a Spring bean definition parser for each connector XML element, so Mule configuration
 * elements map to the connector's config, processors, message source and transformers. init
 * registers the element names one after another, each inside its own try block that catches
 * NoClassDefFoundError, the error raised when a parser or a class it needs cannot be loaded by the
 * running Mule. handleException then logs the Mule version and the failing element and aborts with
 * FatalBeanException. Registration therefore stops at the first failing element, and the elements
 * after it are not registered.
 */
package org.renterio.mule.config;

import org.mule.config.MuleManifest;
import org.mule.config.spring.parsers.specific.MessageProcessorDefinitionParser;
import org.renterio.mule.transformers.BlobToFileTransformer;
import org.renterio.mule.transformers.DocumentToMapTransformer;
import org.renterio.mule.transformers.DocumentsToListOfMapTransformer;
import org.renterio.mule.transformers.FileToBlobTransformer;
import org.renterio.mule.transformers.StringToBlobTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Registers bean definition parsers for handling XML elements.
 */
public class RenterioNamespaceHandler extends NamespaceHandlerSupport {

    /**
     * Static logger used only by handleException to report the version lookup problem and the
     * unsupported element.
     */
    private static Logger logger = LoggerFactory.getLogger(RenterioNamespaceHandler.class);
    
	private void handleException(String beanName, String beanScope, NoClassDefFoundError noClassDefFoundError) {
		// Starts empty so the message can still be built when the version lookup fails; in that
		// case the text ends right after "mule ".
		String muleVersion = "";
		// Any Exception from reading the manifest version is logged and swallowed, so the class
		// loading error below is still reported instead of being masked.
		try {
			muleVersion = MuleManifest.getProductVersion();
		} catch (Exception e) {
			logger.error("Problem while reading mule version");
		}
		// Example: a failing "lock" element produces "Cannot launch the mule app, the  @Processor
		// [lock] within the connector [renterio] is not supported in mule " followed by the
		// version.
		logger.error("Cannot launch the mule app, the  " + beanScope + " [" + beanName + "] within the connector [renterio] is not supported in mule " + muleVersion);

		// The same text is logged just before this throw, so it reaches the log before the
		// exception leaves init.
		throw new FatalBeanException("Cannot launch the mule app, the  " + beanScope + " [" + beanName + "] within the connector [renterio] is not supported in mule " + muleVersion , noClassDefFoundError);
	}

	/**
	 * Called by Spring's namespace resolution after the handler is created. Each element has a
	 * separate try so the error names the exact element whose parser could not be created, and the
	 * order of the blocks decides which failure is reported first.
	 */
	public void init() {
		try {
			// The connector configuration element is registered first and is the only one reported
			// with the @Config scope.
			registerBeanDefinitionParser("config", new RenterioConnectorConfigDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("config", "@Config", ex);
		}
		try {
			// The operation elements from here on are reported with the @Processor scope. The name
			// passed to handleException must match the registered element name so the error points
			// at the right XML element.
			registerBeanDefinitionParser("query", new QueryDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("query", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("query-and-fetch", new QueryAndFetchDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("query-and-fetch", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("page-provider", new PageProviderDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("page-provider", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("run-operation", new RunOperationDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("run-operation", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-as-stream", new GetAsStreamDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-as-stream", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-as-blob", new GetAsBlobDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-as-blob", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-document", new GetDocumentDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-document", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-root-document", new GetRootDocumentDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-root-document", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("create-document", new CreateDocumentDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("create-document", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("remove", new RemoveDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("remove", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("copy", new CopyDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("copy", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("move", new MoveDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("move", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-children", new GetChildrenDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-children", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-child", new GetChildDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-child", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-parent", new GetParentDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-parent", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("set-permission", new SetPermissionDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("set-permission", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("remove-acl", new RemoveAclDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("remove-acl", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("set-state", new SetStateDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("set-state", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("lock", new LockDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("lock", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("unlock", new UnlockDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("unlock", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("set-property", new SetPropertyDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("set-property", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("remove-property", new RemovePropertyDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("remove-property", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("update", new UpdateDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("update", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("publish", new PublishDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("publish", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("create-relation", new CreateRelationDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("create-relation", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-relations", new GetRelationsDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-relations", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("set-blob", new SetBlobDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("set-blob", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("remove-blob", new RemoveBlobDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("remove-blob", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("get-blob", new GetBlobDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("get-blob", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("create-version", new CreateVersionDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("create-version", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("fire-event", new FireEventDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("fire-event", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("blob-to-pdf", new BlobToPdfDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("blob-to-pdf", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("resize-picture", new ResizePictureDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("resize-picture", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("import-file", new ImportFileDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("import-file", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("start-workflow", new StartWorkflowDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("start-workflow", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("cancel-workflow", new CancelWorkflowDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("cancel-workflow", "@Processor", ex);
		}
		try {
			registerBeanDefinitionParser("complete-task", new CompleteTaskDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("complete-task", "@Processor", ex);
		}
		try {
			// listen-to-events is the only element registered as a message source and is reported
			// with the @Source scope.
			registerBeanDefinitionParser("listen-to-events", new ListenToEventsDefinitionParser());
		} catch (NoClassDefFoundError ex) {
			handleException("listen-to-events", "@Source", ex);
		}
		try {
			// Transformers need no dedicated parser class: MessageProcessorDefinitionParser is
			// given the transformer class to build, and failures are reported with the
			// @Transformer scope.
			registerBeanDefinitionParser("file-to-blob", new MessageProcessorDefinitionParser(FileToBlobTransformer.class));
		} catch (NoClassDefFoundError ex) {
			handleException("file-to-blob", "@Transformer", ex);
		}
		try {
			registerBeanDefinitionParser("string-to-blob", new MessageProcessorDefinitionParser(StringToBlobTransformer.class));
		} catch (NoClassDefFoundError ex) {
			handleException("string-to-blob", "@Transformer", ex);
		}
		try {
			registerBeanDefinitionParser("blob-to-file", new MessageProcessorDefinitionParser(BlobToFileTransformer.class));
		} catch (NoClassDefFoundError ex) {
			handleException("blob-to-file", "@Transformer", ex);
		}
		try {
			registerBeanDefinitionParser("document-to-map", new MessageProcessorDefinitionParser(DocumentToMapTransformer.class));
		} catch (NoClassDefFoundError ex) {
			handleException("document-to-map", "@Transformer", ex);
		}
		try {
			// Last registration. A new element needs its own try block with matching name and
			// scope strings so that a load failure is reported against it.
			registerBeanDefinitionParser("documents-to-list-of-map", new MessageProcessorDefinitionParser(DocumentsToListOfMapTransformer.class));
		} catch (NoClassDefFoundError ex) {
			handleException("documents-to-list-of-map", "@Transformer", ex);
		}
	}
}
