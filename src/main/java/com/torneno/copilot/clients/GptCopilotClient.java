package com.torneno.copilot.clients;

import com.torneno.copilot.models.CopilotResponse;
import com.torneno.copilot.models.CopilotResponseMessage;
import com.torneno.copilot.models.CopilotSendResult;
import com.torneno.copilot.models.CopilotSendResultImpl;
import com.torneno.copilot.models.GptModels;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.microsoftazure.encryption.MicrosoftAzureEncryptionService;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Blocking client that posts chat completions to the endpoint saved on the Admin Console and waits
 * for the whole JSON reply. It can also send a test message to learn which model an endpoint
 * serves.
 */
public class GptCopilotClient extends AbstractCopilotClient {

  private static final Logger LOG = Logger.getLogger(GptCopilotClient.class);

  /**
   * Error payload template. The first %s is the message and the second is the code. %s accepts any
   * object, so callers can pass numbers as well as strings.
   */
  private final static String JSON_RESPONSE_FORMAT_STRING = "{%n" + "  \"error\": {%n" + "    \"message\": \"%s\",%n" + "    \"code\": \"%s\"%n" +
      "  }%n" + "}";
  /**
   * Minimal request that is not streamed and has temperature 0. Only the model field of the reply
   * is read; its content is ignored.
   */
  private final static String GPT_TEST_MESSAGE_JSON = "{" + "\"stream\":false," + "\"temperature\":0.0," +
      "\"messages\":[" + "{" + "\"role\":\"system\"," + "\"content\":\"ACK\"" + "}" + "]" + "}";

  private final ProxiedHttpClientFactory clientFactory;

  /**
   * Public constructor; return instance of a GPT Copilot client
   *
   * @param clientFactory - a factory for generating http clients with the appropriate proxy configuration
   * @param microsoftAzureEncryptionService - the encryption service for getting encrypted Azure OpenAI configuration data
   */
  public GptCopilotClient(ProxiedHttpClientFactory clientFactory, MicrosoftAzureEncryptionService microsoftAzureEncryptionService) {
    super(microsoftAzureEncryptionService);
    this.clientFactory = clientFactory;
  }

  /**
   * Send a request to GPT, parse the response object and return the result of the model's content
   *
   * @param bodyJson the json that is going to be sent as the body
   * @return the result of the model's message content
   */
  @Override
  public CopilotSendResult sendChatCompletionRequest(String bodyJson) {
    String endpoint = getAzureEndpointFromAdminConsole();
    // The response closes before the client, so the connection is released even when parsing
    // throws.
    try (CloseableHttpClient httpClient = clientFactory.get(endpoint)) {
      try (CloseableHttpResponse response = issuePost(endpoint, httpClient, bodyJson)) {
        // Any status but 200 throws with the endpoint's error, as the test call does.
        if (response.getStatusLine().getStatusCode() != 200) {
          throwEndpointError(response);
        }
        // Yields null when the body is absent or unreadable, so callers must handle a null result.
        return prepareChatCompletionResult(parseChatCompletionContent(response));
      }
    } catch (IOException | URISyntaxException e) {
      LOG.error("There was an error connecting to the GPT endpoint.", e);
      // Checked failures are wrapped so the overridden signature needs no throws clause.
      throw new RuntimeException(e);
    }
  }

  /**
   * Issue the POST to the LLM endpoint, but use the global API key saved on the Admin Console.
   *
   * @param endpoint         LLM endpoint to send request to
   * @param httpClient       HTTP client to make the request with
   * @param bodyJson         string body that is going to be sent as the body
   * @return the response from the post request
   * @throws URISyntaxException if URL is formatted incorrectly
   * @throws IOException if there are communication issues with the server
   */
  private CloseableHttpResponse issuePost(String endpoint, CloseableHttpClient httpClient, String bodyJson) throws URISyntaxException, IOException {
      return issuePost(endpoint, httpClient, null, bodyJson);
  }

  /**
   * Issue the POST to the LLM endpoint, but instead of grabbing the API key saved on the Admin Console, manually specify
   * the API key.
   *
   * @param endpoint         LLM endpoint to send request to
   * @param httpClient       HTTP client to make the request with
   * @param apiKey           API key to use with the POST method
   * @param bodyJson         string body that is going to be sent as the body
   * @return the response from the post request
   * @throws URISyntaxException if URL is formatted incorrectly
   * @throws IOException if there are communication issues with the server
   */
  CloseableHttpResponse issuePost(String endpoint, CloseableHttpClient httpClient, String apiKey, String bodyJson) throws URISyntaxException, IOException {
    // A malformed endpoint fails here with URISyntaxException, before any network call.
    URI uri = new URIBuilder(endpoint).build();
    final HttpPost request = new HttpPost(uri);
    // The headers are set, not added, so a repeated header name replaces the earlier value.
    addHeaders(request::setHeader, apiKey);
    // A null body sends a POST with no entity.
    if (bodyJson != null) {
      StringEntity entity = new StringEntity(bodyJson, ContentType.APPLICATION_JSON);
      request.setEntity(entity);
    }
    return httpClient.execute(request);
  }

  /**
   * Parse the response entity into a CopilotResponse object and extract the CopilotResponseMessage
   *
   * @param response response from the Azure endpoint
   * @return CopilotResponseMessage response content
   * @throws IOException if the entity can't be parsed
   */
  private CopilotResponseMessage parseChatCompletionContent(CloseableHttpResponse response) throws IOException {
    CopilotResponse copilotResponse = parseChatCompletionResponse(response);
    if (copilotResponse == null) {
      return null;
    } else {
      // Only the first choice is used; any further choices are ignored.
      return copilotResponse.choices.get(0).message;
    }
  }

  /**
   * Parse the response entity into a CopilotResponse object
   *
   * @param response response from the Azure endpoint
   * @return CopilotResponse the actual API response
   * @throws IOException if the entity can't be parsed
   */
  private CopilotResponse parseChatCompletionResponse(CloseableHttpResponse response) throws IOException {
    String responseBody = getEntityString(response);
    // Gson returns null for null input, so a missing body gives a null response instead of an
    // exception.
    return new Gson().fromJson(responseBody, CopilotResponse.class);
  }

  /**
   * Prepare CopilotSendResult
   *
   * @param responseMessage message from a successful chat completion call
   * @return CopilotSendResult response parameters
   */
  private CopilotSendResult prepareChatCompletionResult(CopilotResponseMessage responseMessage) {
    if (responseMessage == null) {
      return null;
    } else {
      return new CopilotSendResultImpl(responseMessage.role, responseMessage.content);
    }
  }

  /**
   * Use the model configuration saved on the Admin Console to determine the highest model support available to the
   * Copilot and return that model
   *
   * @return the model reported by Azure; an exception is thrown if it is not supported
   */
  @Override
  public String determineHighestSupportedModel() {
    String endpoint = getAzureEndpointFromAdminConsole();
    String apiKey = getAzureApiKeyFromAdminConsole();

    return determineHighestSupportedModel(endpoint, apiKey);
  }

  /**
   * Use the configuration passed into the API call to determine the highest model support available to the Copilot and
   * return that model
   *
   * @return the model reported by Azure; an exception is thrown if it is not supported
   */
  @Override
  public String determineHighestSupportedModel(String endpoint, String apiKey) {
    // The handler throws on every non-200 status, so execution continues past this line only after
    // a 200 reply.
    String responseModel = sendTestChatCompletionAndReturnModel(endpoint, apiKey, this::throwEndpointError);
    GptModels modelEnum = GptModels.fromString(responseModel);
    // The enum only decides whether the model is supported; the raw string the endpoint reported
    // is what gets returned.
    if (modelEnum != null) {
      return responseModel;
    } else {
      // Reported with code 500 whatever HTTP status the test call got.
      throw getExpressionRuntimeExceptionWithIsolatedMessage(String.format(
          JSON_RESPONSE_FORMAT_STRING, "Unsupported model", 500
      ));
    }
  }

  /**
   * Return the entity body as a string
   *
   * @param response response from the entity if it exists
   * @return the response body
   */
  private String getEntityString(CloseableHttpResponse response) {
    // A null response and a response without an entity are treated alike.
    HttpEntity entity = response == null ? null : response.getEntity();
    try {
      if (entity == null) {
        // If we cannot read the body, we will consider the status code with the reason phrase as the error message
        return null;
      } else {
        // This reads the entity's content, so a streamed body cannot be read a second time.
        return EntityUtils.toString(entity);
      }
    } catch (IOException e) {
      // If we cannot read the body, we will consider the status code with the reason phrase as the error message
      return null;
    }
  }

  /**
   * Send a request to GPT, parse the response object and return the result of the model's content
   *
   * @param endpoint endpoint to send the test request to
   * @param apiKey API key to use
   * @param failureHandler callback executed when the http call fails
   * @return the result of the model (only the model field)
   */
  private String sendTestChatCompletionAndReturnModel(String endpoint, String apiKey, Consumer<CloseableHttpResponse> failureHandler) {

    try (CloseableHttpClient httpClient = clientFactory.get(endpoint)) {
      try (CloseableHttpResponse response = issuePost(endpoint, httpClient, apiKey, GPT_TEST_MESSAGE_JSON)) {
        // Only exactly 200 counts as success; any other status, including other 2xx codes, goes to
        // the failure handler.
        if (response.getStatusLine().getStatusCode() == 200) {
          CopilotResponse copilotResponse = parseChatCompletionResponse(response);
          // An empty body gives no model, which is then reported as an unsupported model.
          return copilotResponse == null ? null : copilotResponse.model;
        } else {
          if (failureHandler != null) {
            // The handler gets the still-open response, so it can read the body before the try
            // block closes it.
            failureHandler.accept(response);
          }
          return null;
        }
      }
    } catch (IOException | URISyntaxException e) {
      LOG.error("There was an error connecting to the GPT endpoint.", e);
      // Double quotes are removed from the exception text so it cannot end the JSON string in the
      // template early.
      throw getExpressionRuntimeExceptionWithIsolatedMessage(String.format(
          JSON_RESPONSE_FORMAT_STRING, e.toString().replace("\"", ""), 500
      ));
    }
  }

  /**
   * Throw an appropriate error message based on a failed response from the sendTestChatCompletionAndReturnModel or
   * sendChatCompletionRequest method
   *
   * @param response failed response from the GPT endpoint
   */
  private void throwEndpointError(CloseableHttpResponse response) {
    String responseResult = getEntityString(response);
    if (responseResult == null) {
      // Used when there is no readable body. The reason phrase fills the message slot and the
      // status code fills the code slot, e.g. message "Unauthorized", code "401".
      responseResult = String.format(JSON_RESPONSE_FORMAT_STRING, response.getStatusLine().getReasonPhrase(),
          response.getStatusLine().getStatusCode());
    }
    LOG.error(String.format("The GPT endpoint answered with an error: %s", responseResult));

    // The endpoint's own error body becomes the exception message when one was readable.
    throw getExpressionRuntimeExceptionWithIsolatedMessage(responseResult);
  }

  private ExpressionRuntimeException getExpressionRuntimeExceptionWithIsolatedMessage(String message) {
    // The message travels on a plain Exception passed as the cause.
    return new ExpressionRuntimeException(new Exception(message));
  }

}
