/*
 * Supplies the localized strings for the 3D model viewer. get picks a five-entry table by the
 * language code from I18n.language() and returns the entry at the given index. Index 0 is the
 * label for opening the viewer, 1 the gesture hint shown once a model loads, 2 the loading
 * message, 3 the load error and 4 the reset button label. Model3DViewer relies on these positions.
 */
package com.valrovia.tienda;

final class Model3DText {
    /**
     * An index outside 0 to 4 throws ArrayIndexOutOfBoundsException. Each call builds a new array
     * for the matched language before indexing into it.
     */
    static String get(int index) {
        switch (I18n.language()) {
            case "ca": return new String[] {"Veure en 3D","Arrossega per girar. Pessiga per apropar. Model orientatiu sense colors personalitzats.","Carregant model 3D…","No s'ha pogut obrir el model. Torna-ho a provar.","Restablir vista"}[index];
            case "en": return new String[] {"View in 3D","Drag to rotate. Pinch to zoom. Indicative model without custom colours.","Loading 3D model…","Could not open the model. Please try again.","Reset view"}[index];
            case "fr": return new String[] {"Voir en 3D","Glissez pour tourner. Pincez pour zoomer. Modèle indicatif sans couleurs personnalisées.","Chargement du modèle 3D…","Impossible d’ouvrir le modèle. Réessayez.","Réinitialiser la vue"}[index];
            case "de": return new String[] {"In 3D ansehen","Zum Drehen ziehen, mit zwei Fingern zoomen. Beispielmodell ohne individuelle Farben.","3D-Modell wird geladen…","Modell konnte nicht geöffnet werden. Bitte erneut versuchen.","Ansicht zurücksetzen"}[index];
            case "it": return new String[] {"Visualizza in 3D","Trascina per ruotare. Pizzica per ingrandire. Modello indicativo senza colori personalizzati.","Caricamento modello 3D…","Impossibile aprire il modello. Riprova.","Ripristina vista"}[index];
            case "pt": return new String[] {"Ver em 3D","Arraste para rodar. Use dois dedos para ampliar. Modelo indicativo sem cores personalizadas.","A carregar modelo 3D…","Não foi possível abrir o modelo. Tente novamente.","Repor vista"}[index];
            case "ja": return new String[] {"3Dで見る","ドラッグで回転、ピンチで拡大縮小。カスタムカラーを含まない参考モデルです。","3Dモデルを読み込み中…","モデルを開けませんでした。もう一度お試しください。","表示をリセット"}[index];
            case "zh": return new String[] {"查看3D模型","拖动旋转，双指缩放。示意模型不含自定义颜色。","正在加载3D模型…","无法打开模型，请重试。","重置视图"}[index];
            case "ar": return new String[] {"عرض ثلاثي الأبعاد","اسحب للتدوير واستخدم إصبعين للتكبير. نموذج توضيحي بدون الألوان المخصصة.","جارٍ تحميل النموذج…","تعذر فتح النموذج. حاول مرة أخرى.","إعادة ضبط العرض"}[index];
            // The default branch serves Spanish and also any code without its own case. A new
            // language needs a case with all five entries in this same order.
            default: return new String[] {"Ver en 3D","Arrastra para girar. Pellizca para acercar. Modelo orientativo sin colores personalizados.","Cargando modelo 3D…","No se pudo abrir el modelo. Vuelve a intentarlo.","Restablecer vista"}[index];
        }
    }
}
