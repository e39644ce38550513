package com.daltetra.trmedit.utils;

public enum FormError {
    GENERIC, // error genérico, se ponden todos por genéricos
    NAME, // fallo en el campo de nombre
    SURNAME, // fallo en el campo de apellido
    SECOND_SURNAME, // fallo en el campo de segundo apellido
    DOCUMENT_TYPE, // fallo en el campo de tipo de documento
    DOCUMENT_NUMBER, // fallo en el campo de número de documento
    EXPIRE_DATE, // fallo en el campo de fecha de caducidad del documento
    BIRTH_DATE, // fallo en el campo de fecha de nacimiento
    EMPTY_FIELDS, //existe algún campo vacio
    NATIONALITY, //nacionalidad
    EXTENDED_FAMILY,//familia numerosa
    MUNICIPALITY, //municipio
    SPANISH_DOCUMENT, //documento es espanol pero es invalido
    FOREIGN_DOCUMENT//documento es extranjero pero es invalido
}
