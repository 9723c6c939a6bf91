/*
 * Exercises the Copilot plug-in inside its started host, through TestHost. It checks the
 * registered functions and reactions, sends whole and streamed completions to the local
 * ChatCompletionServer, and covers model lookup and caching, token counting, bracket closing, PDF
 * text extraction and the Copilot folder with its cleanup task. Most tests call functions and
 * reactions by name and read the returned records. Several change the endpoint and key system
 * properties, and the AfterEach method restores them, so each test starts pointed at the shared
 * server with the valid key.
 */
package com.torneno.copilot;

import static com.torneno.copilot.TestHost.API_KEY;
import static com.torneno.copilot.TestHost.CONTEXT;
import static com.torneno.copilot.TestHost.SERVER;
import static com.torneno.copilot.TestHost.awaitStreamed;
import static com.torneno.copilot.TestHost.call;
import static com.torneno.copilot.TestHost.encrypt;
import static com.torneno.copilot.TestHost.endpoint;
import static com.torneno.copilot.TestHost.message;
import static com.torneno.copilot.TestHost.messages;
import static com.torneno.copilot.TestHost.pointAt;
import static com.torneno.copilot.TestHost.record;
import static com.torneno.copilot.TestHost.send;
import static com.torneno.copilot.TestHost.startServer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.content.CleanupFolderTimerTask;
import com.torneno.content.ExtendedContentService;
import com.torneno.copilot.datastore.CopilotStreamingDataStore;
import com.torneno.copilot.folder.CopilotDocumentFolderConfiguration;
import com.torneno.copilot.folder.CopilotFolder;
import com.torneno.copilot.folder.CopilotFolderCleanupTask;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ChatCompletionServer;

class CopilotPluginTest {

  /**
   * Runs after every test, failing ones included, so a test that switched to a wrong key or
   * another server cannot leak that setting into the next test.
   */
  @AfterEach
  void pointBackAtTheStandIn() {
    pointAt(SERVER, API_KEY);
  }

  @Test
  void startsInItsHostWithEveryFunctionAndReaction() {
    // Function keys are compared as strings, so each must carry its sys! prefix; adding or
    // removing a function breaks this equality.
    Set<String> functions = CONTEXT.getBean(FunctionSupplier.class).getFunctions().keySet().stream()
        .map(Object::toString).collect(Collectors.toSet());
    assertEquals(Set.of("sys!extractPdfContent", "sys!copilot_getStreamedData",
        "sys!getSupportedCopilotModel", "sys!getSyntacticallyCorrectExpression",
        "sys!getCopilotTokenCount", "sys!getCopilotMaxTokenCountForModel"), functions);
    // Reactions are collected by their own keys, which carry no prefix.
    Set<String> reactions = CONTEXT.getBeansOfType(ReactionFunction.class).values().stream()
        .map(ReactionFunction::getKey).collect(Collectors.toSet());
    assertEquals(Set.of("send-copilot-completion", "cleanup-copilot-streamed-data",
        "invalidate-cached-supported-copilot-model"), reactions);
  }

  @Test
  void sendsAWholeCompletion() throws Exception {
    // Without streaming the whole reply arrives at once: role assistant, the sent user text as
    // content, and no streamingUuid.
    Record reply = send("Hello there, world", false);

    assertEquals("assistant", reply.get("role").toString());
    assertEquals("Hello there, world", reply.get("content").toString());
    assertTrue(reply.get("streamingUuid").isNull());

    // With a key the server rejects, the non-streamed call fails at once with an
    // ExpressionRuntimeException whose cause carries the 401 error body.
    pointAt(SERVER, "sk-wrong");
    ExpressionRuntimeException refused = assertThrows(ExpressionRuntimeException.class, () -> send("Hello", false));
    assertTrue(refused.getCause().getMessage().contains("\"code\":\"401\""));
  }

  @Test
  void streamsACompletionAndEndsInErrorAfterTheRetries() throws Exception {
    // A streamed send returns only a record with the streamingUuid; the text is then polled from
    // copilot_getStreamedData until isDone, and the double space must come back unchanged.
    String uuid = send("A streamed reply,  in words", true).get("streamingUuid").toString();
    Record streamed = awaitStreamed(uuid);
    assertEquals("A streamed reply,  in words", streamed.get("content").toString());
    assertFalse(streamed.get("isError").booleanValue());

    // A refused key does not fail the streamed send at once: the timing check below expects at
    // least three seconds before the final state, which must be done, errored, and hold the
    // server's 401 body verbatim.
    pointAt(SERVER, "sk-wrong");
    long start = System.currentTimeMillis();
    uuid = send("Hello", true).get("streamingUuid").toString();
    streamed = awaitStreamed(uuid);
    assertTrue(System.currentTimeMillis() - start >= 3000, "three retries a second apart");
    assertTrue(streamed.get("isDone").booleanValue());
    assertTrue(streamed.get("isError").booleanValue());
    assertEquals("{\"error\":{\"code\":\"401\",\"message\":\"Access denied due to invalid subscription key\"}}",
        streamed.get("errorMessage").toString());
  }

  @Test
  void dropsStreamedData() throws Exception {
    // Writing straight into the data store creates two entries without any completion request.
    CopilotStreamingDataStore dataStore = CONTEXT.getBean(CopilotStreamingDataStore.class);
    dataStore.append("kept", "text");
    dataStore.append("dropped", "text");

    // A null list removes nothing, then only the named uuid is removed; reading the removed uuid
    // gives the empty state, blank content and not done, rather than an error.
    call("cleanup-copilot-streamed-data", Type.LIST_OF_STRING.nullValue());
    call("cleanup-copilot-streamed-data", Type.LIST_OF_STRING.valueOf(new String[] {"dropped"}));

    assertEquals("text", record(call("copilot_getStreamedData", Type.STRING.valueOf("kept"))).get("content").toString());
    Record dropped = record(call("copilot_getStreamedData", Type.STRING.valueOf("dropped")));
    assertEquals("", dropped.get("content").toString());
    assertFalse(dropped.get("isDone").booleanValue());
  }

  @Test
  void findsTheServedModelAndKeepsItUntilInvalidated() throws Exception {
    // Clears the cached model first so the lookup below really asks the server configured in
    // TestHost, which serves gpt-4.
    call("invalidate-cached-supported-copilot-model");
    assertEquals("gpt-4", call("getSupportedCopilotModel").toString());
    ChatCompletionServer other = startServer("gpt-4-32k", "sk-other");
    try {
      // After the settings point at the second server, the cached gpt-4 is still returned until
      // invalidated, while an explicit endpoint and Base64-encoded key bypass the cache and query
      // that server directly.
      pointAt(other, "sk-other");
      assertEquals("gpt-4", call("getSupportedCopilotModel").toString());
      assertEquals("gpt-4-32k", call("getSupportedCopilotModel", Type.STRING.valueOf(endpoint(other)),
          Type.ENCRYPTED_TEXT.valueOf(encrypt("sk-other"))).toString());

      call("invalidate-cached-supported-copilot-model");
      assertEquals("gpt-4-32k", call("getSupportedCopilotModel").toString());
    } finally {
      other.stop();
      call("invalidate-cached-supported-copilot-model");
    }
  }

  @Test
  void reportsAnUnsupportedModelOrARefusedKey() {
    // A server reporting a model the plug-in does not support makes the lookup fail with
    // "Unsupported model"; the same endpoint with a wrong key fails with the 401 body instead.
    // Here the key is passed as a plain STRING rather than ENCRYPTED_TEXT.
    ChatCompletionServer unknown = startServer("llama-3", API_KEY);
    try {
      Value endpoint = Type.STRING.valueOf(endpoint(unknown));
      ExpressionRuntimeException unsupported = assertThrows(ExpressionRuntimeException.class,
          () -> call("getSupportedCopilotModel", endpoint, Type.STRING.valueOf(API_KEY)));
      assertTrue(unsupported.getCause().getMessage().contains("\"message\": \"Unsupported model\""));
      ExpressionRuntimeException refused = assertThrows(ExpressionRuntimeException.class,
          () -> call("getSupportedCopilotModel", endpoint, Type.STRING.valueOf("sk-wrong")));
      assertTrue(refused.getCause().getMessage().contains("\"code\":\"401\""));
    } finally {
      unknown.stop();
    }
  }

  @Test
  void countsTokens() throws Exception {
    // All counts below are for gpt-4; the 4 tokens of "Hello there, world" are the base that the
    // message and conversation counts build on.
    Value gpt4 = Type.STRING.valueOf("gpt-4");
    assertEquals(4, call("getCopilotTokenCount", Type.STRING.valueOf("Hello there, world"), gpt4).intValue());
    // 3 per message, 1 for the role, 4 for the content
    assertEquals(8, call("getCopilotTokenCount", message("user", "Hello there, world"), gpt4).intValue());
    // 3 per conversation, 3 + 1 + 2 for "be brief", 8 for the message above
    assertEquals(17, call("getCopilotTokenCount",
        messages("system", "be brief", "user", "Hello there, world"), gpt4).intValue());
    // Special tokens are counted as ordinary text.
    assertEquals(8, call("getCopilotTokenCount", Type.STRING.valueOf("say <|endoftext|> now"), gpt4).intValue());
    // 3 per message, 1 for the role and the 8 tokens of the text above.
    assertEquals(12, call("getCopilotTokenCount", message("user", "say <|endoftext|> now"), gpt4).intValue());

    // An unknown model name, or a non-text argument such as an integer, gives null instead of an
    // error.
    assertTrue(call("getCopilotTokenCount", Type.STRING.valueOf("text"), Type.STRING.valueOf("no-model")).isNull());
    assertTrue(call("getCopilotTokenCount", Type.INTEGER.valueOf(12), gpt4).isNull());
  }

  @Test
  void knowsTheMaxTokensOfAModel() throws Exception {
    // Model names are matched ignoring case, as GPT-4-32K shows; an unknown model gives a null
    // that is still typed INTEGER.
    assertEquals(8192, call("getCopilotMaxTokenCountForModel", Type.STRING.valueOf("gpt-4")).intValue());
    assertEquals(32768, call("getCopilotMaxTokenCountForModel", Type.STRING.valueOf("GPT-4-32K")).intValue());
    Value unknown = call("getCopilotMaxTokenCountForModel", Type.STRING.valueOf("gpt-5"));
    assertTrue(unknown.isNull());
    assertEquals(Type.INTEGER, unknown.getType());
  }

  @Test
  void closesAPartialExpression() throws Exception {
    // "a(b[c" leaves "(" and "[" open, so "]" then ")" are appended, and the expected text drops
    // the trailing c; startIndex 6 equals the new expression's length, and memoizedStack lists the
    // appended closers outermost first, ready to pass back on a later call.
    ImmutableDictionary result = closed("a(b[c");
    assertEquals("a(b[])", result.get("newExpression").toString());
    assertEquals(6, result.get("startIndex").intValue());
    assertArrayEquals(new String[] {")", "]"}, (String[]) result.get("memoizedStack").getValue());

    // An open string is closed first, inside the brackets.
    assertEquals("f(\"a(\")", closed("f(\"a(").get("newExpression").toString());

    // A memoized stack passed back is closed too.
    result = (ImmutableDictionary) call("getSyntacticallyCorrectExpression", Type.STRING.valueOf("a(b[])x{"),
        Type.INTEGER.valueOf(6), Type.LIST_OF_STRING.valueOf(new String[] {")"})).getValue();
    // From index 6 the "x{" opens a brace that is closed first, then the memoized ")" from the
    // earlier call follows, giving "})".
    assertEquals("a(b[])x{})", result.get("newExpression").toString());
    // A memoized open string is resumed, and a closing token with nothing open closes nothing.
    result = (ImmutableDictionary) call("getSyntacticallyCorrectExpression", Type.STRING.valueOf("f(\"a) b\" + [c"),
        Type.INTEGER.valueOf(4), Type.LIST_OF_STRING.valueOf(new String[] {")", "\""})).getValue();
    // Resuming at index 4 inside the memoized string, the ")" there is string text, the quote at
    // index 7 ends the string and "[" is the only new opener, so "]" and the memoized ")" are
    // appended.
    assertEquals("f(\"a) b\" + [])", result.get("newExpression").toString());
    // The second ")" has nothing open to match and is kept as it is, while the "(" after g is
    // still closed.
    assertEquals("f(a)) + g()", closed("f(a)) + g(").get("newExpression").toString());

    // An already balanced expression comes back unchanged, with startIndex at its end, 9, and no
    // memoized stack.
    result = closed("f(a, [b])");
    assertEquals("f(a, [b])", result.get("newExpression").toString());
    assertEquals(9, result.get("startIndex").intValue());
    assertNull(result.get("memoizedStack"));
  }

  /**
   * Passes neither a start index nor a memoized stack, and unwraps the returned dictionary.
   */
  private static ImmutableDictionary closed(String expression) throws Exception {
    return (ImmutableDictionary) call("getSyntacticallyCorrectExpression", Type.STRING.valueOf(expression)).getValue();
  }

  @Test
  void extractsPdfText() throws Exception {
    // Documents are created in the Copilot folder through the host's content service, so
    // extraction reads bytes actually stored there.
    ExtendedContentService store = CONTEXT.getBean(LegacyServiceProvider.class).getExtendedContentService();
    Long folderId = CONTEXT.getBean(CopilotFolder.class).getId();
    int withText = store.createDocument(folderId, "text.pdf", pdf("Quarterly revenue grew")).intValue();

    // Extraction accepts either a DOCUMENT value or the plain integer id, and reports the page
    // text under result with success true.
    ImmutableDictionary byDocument = extract(Type.DOCUMENT.valueOf(withText));
    assertTrue(byDocument.get("success").booleanValue());
    assertEquals("Quarterly revenue grew", byDocument.get("result").toString());
    assertEquals("Quarterly revenue grew", extract(Type.INTEGER.valueOf(withText)).get("result").toString());

    int notPdf = store.createDocument(folderId, "notes.txt", "plain text".getBytes()).intValue();
    int noText = store.createDocument(folderId, "blank.pdf", pdf(null)).intValue();
    // A text file, a PDF page without text and a large id not created here all fail softly:
    // success false and no result, with no exception thrown.
    for (int failing : new int[] {notPdf, noText, 999_999}) {
      ImmutableDictionary result = extract(Type.INTEGER.valueOf(failing));
      assertFalse(result.get("success").booleanValue());
      assertNull(result.get("result"));
    }
  }

  private static ImmutableDictionary extract(Value document) throws Exception {
    return (ImmutableDictionary) call("extractPdfContent", document).getValue();
  }

  /**
   * Builds a one-page PDF in memory; with null text the page gets no content stream, giving a
   * valid PDF with nothing to extract.
   */
  private static byte[] pdf(String text) throws Exception {
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      PDPage page = new PDPage();
      document.addPage(page);
      if (text != null) {
        try (PDPageContentStream content = new PDPageContentStream(document, page)) {
          content.beginText();
          content.setFont(PDType1Font.HELVETICA, 12);
          content.newLineAtOffset(50, 700);
          content.showText(text);
          content.endText();
        }
      }
      // Saving happens inside the try, while the document is still open; both resources close
      // afterwards.
      document.save(out);
      return out.toByteArray();
    }
  }

  @Test
  void keepsOneCopilotFolder() throws Exception {
    // The folder bean must be the one registered under the SYSTEM_FOLDER_COPILOT uuid.
    ContentService store = CONTEXT.getBean(LegacyServiceProvider.class).getExtendedContentService();
    Long folderId = CONTEXT.getBean(CopilotFolder.class).getId();
    assertEquals(folderId, store.getIdByUuid("SYSTEM_FOLDER_COPILOT"));
    int folders = store.getChildrenIds(ContentConstants.KNOWLEDGE_ROOT, null, 0).length;

    // A second CopilotFolder on the same store finds the existing folder instead of creating one,
    // so the child count under KNOWLEDGE_ROOT stays the same.
    assertEquals(folderId, new CopilotFolder(store).getId());
    assertEquals(folders, store.getChildrenIds(ContentConstants.KNOWLEDGE_ROOT, null, 0).length);
  }

  @Test
  void deletesOldDocumentsOfTheCopilotFolder() throws Exception {
    ExtendedContentService store = CONTEXT.getBean(LegacyServiceProvider.class).getExtendedContentService();
    Long folderId = CONTEXT.getBean(CopilotFolder.class).getId();
    // The default maximum age is 30 days; documents are placed at least a minute either side of
    // that limit, so time passing during the test cannot move one across it.
    long maxAge = new CopilotDocumentFolderConfiguration().getMaxDocumentAge();
    assertEquals(TimeUnit.DAYS.toMillis(30), maxAge);
    List<Long> old = new ArrayList<>();
    // Each old document is a minute plus i milliseconds past the limit, giving 1500 distinct old
    // timestamps, and the assertion below requires every one of them to be gone.
    for (int i = 0; i < 1500; i++) {
      old.add(createDocument(store, folderId, System.currentTimeMillis() - maxAge - 60_000 - i));
    }
    Long recent = createDocument(store, folderId, System.currentTimeMillis() - maxAge + 60_000);

    // Runs the host's cleanup timer task directly on this thread instead of waiting for its
    // schedule.
    CONTEXT.getBean(CleanupFolderTimerTask.class).run();

    List<Long> left = Arrays.asList(store.getChildrenIds(folderId, null, 0));
    assertTrue(left.contains(recent));
    assertTrue(old.stream().noneMatch(left::contains));
  }

  /**
   * Creates a bare content item under the folder with a back-dated creation timestamp.
   */
  private static Long createDocument(ContentService store, Long folderId, long created) throws Exception {
    Content document = new Content();
    document.setParent(folderId);
    document.setCreatedTimestamp(new Timestamp(created));
    return store.create(document, ContentConstants.UNIQUE_NONE);
  }

  @Test
  void cleansNothingWithoutAFolder() throws Exception {
    // The store finds no folder by uuid and fails to create one; constructing CopilotFolder on it
    // must not throw, since that runs outside any assertThrows.
    ContentService failing = mock(ContentService.class);
    when(failing.getIdByUuid(any())).thenReturn(null);
    when(failing.create(any(), any())).thenThrow(new IllegalStateException("no storage"));
    ContentService unused = mock(ContentService.class);

    // Without a folder the task must return without touching the content service its supplier
    // hands out.
    new CopilotFolderCleanupTask(() -> unused, new CopilotFolder(failing), new CopilotDocumentFolderConfiguration()).run();

    verifyNoInteractions(unused);
  }
}
