/*
 * Expression function that extracts the text of a stored PDF and reports it in a map. eval checks
 * for one document or integer argument, opens the document's stream through the content service,
 * loads it with PDFBox and strips its text. On success the map holds success true and the trimmed
 * text under result. When the text is empty or reading fails, the map holds success false and has
 * no result key.
 */
package com.torneno.copilot.functions;

import com.torneno.content.ExtendedContentService;
import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.content.DocumentInputStream;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class ExtractPdfContentFunction extends Function {

  private static final Logger LOG = Logger.getLogger(ExtractPdfContentFunction.class);
  public static final Id FN_ID = new Id(Domain.SYS, "extractPdfContent");
  public static final String SUCCESS_DICTIONARY_KEY = "success";
  public static final String RESULT_DICTIONARY_KEY = "result";
  private final ExtendedContentService extendedContentService;

  public ExtractPdfContentFunction(ExtendedContentService extendedContentService) {
    this.extendedContentService = extendedContentService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) {
    check(value, 1, 1);
    Type argType = value[0].getRuntimeValue().getType();
    // For any other argument type, checkArgument throws IllegalArgumentException. That exception
    // is not caught below, unlike read failures, which return the error map.
    Preconditions.checkArgument(Type.DOCUMENT.equals(argType) || Type.INTEGER.equals(argType));
    int documentId = value[0].intValue();
    // Both resources are closed when the block exits, including on the early returns, with the PDF
    // closed before the stream.
    try (DocumentInputStream stream = extendedContentService.getDocumentInputStream(documentId);
        PDDocument pdfDoc = PDDocument.load(stream)) {
      PDFTextStripper textStripper = new PDFTextStripper();
      // The text is trimmed before the emptiness check, so a PDF that yields only whitespace
      // counts as empty.
      String text = textStripper.getText(pdfDoc).trim();
      if (text.isEmpty()) {
        return Type.MAP.valueOf(buildErrorMap());
      } else {
        return Type.MAP.valueOf(buildSuccessMap(text));
      }
    } catch (IOException | AppianStorageException | InvalidContentException e) {
      LOG.error("There was an error with the file", e);
      return Type.MAP.valueOf(buildErrorMap());
    }
  }

  private ImmutableDictionary buildSuccessMap(String successResult) {
    return FluentImmutableDictionary.create()
        .put(SUCCESS_DICTIONARY_KEY, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE))
        .put(RESULT_DICTIONARY_KEY, Type.STRING.valueOf(successResult))
        .toImmutableDictionary();
  }

  /**
   * The map holds only the success flag, so callers must check success before reading result.
   */
  private ImmutableDictionary buildErrorMap() {
    return FluentImmutableDictionary.create()
        .put(SUCCESS_DICTIONARY_KEY, Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE))
        .toImmutableDictionary();
  }
}
