package qualifier;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;

public class QualifierFactory {
    public static Qualifier named(String name) {
        return QualifierKt.named(name);
    }
}
