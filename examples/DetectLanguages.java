import dev.belnetor.treesitterlanguagepack.TreeSitterLanguagePackRs;

/** Prints the language detected for each path given, then the available languages. */
public class DetectLanguages {
    public static void main(String[] args) throws Exception {
        for (String path : args) {
            System.out.println(path + ": " + TreeSitterLanguagePackRs.detectLanguage(path).orElse("(none)"));
        }
        System.out.println("available: " + TreeSitterLanguagePackRs.availableLanguages());
    }
}
