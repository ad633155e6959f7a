package org.dranovex.asaf.ws.test;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * A service for the tests: joins the words it is sent, and fails when they are all empty.
 */
@WebService(targetNamespace = "urn:words")
public class WordService {

  public String join(@WebParam(name = "word") List<String> words) throws NoWords {
    String joined = String.join(" ", words).trim();
    if (joined.isEmpty()) {
      throw new NoWords("no words");
    }
    return joined;
  }

  public static class NoWords extends Exception {

    private static final long serialVersionUID = 1L;

    public NoWords(String message) {
      super(message);
    }
  }
}
