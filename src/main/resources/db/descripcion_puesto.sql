-- Tables read and written by data/JdbcDescripcionPuestoRepository, for MariaDB (10.11).
-- Loading it drops and recreates them (and the two functions), so it also resets a database.
-- Plain form for a JDBC loader: drop the "--" comment lines, split the rest at each semicolon
-- (no statement holds one inside), run the pieces in order. No DELIMITER is needed.

DROP TABLE IF EXISTS descripcion_puesto_visa_paises;
DROP TABLE IF EXISTS descripcion_puesto_compensaciones;
DROP TABLE IF EXISTS descripcion_puesto_jornada_dias;
DROP TABLE IF EXISTS descripcion_puesto_jornadas;
DROP TABLE IF EXISTS descripcion_puesto_competencias;
DROP TABLE IF EXISTS descripcion_puesto_funcion_contextos;
DROP TABLE IF EXISTS descripcion_puesto_funciones;
DROP TABLE IF EXISTS descripcion_puesto_revisiones;
DROP TABLE IF EXISTS puestos;

-- MySQL 8 has these two built in, MariaDB does not. As MySQL's one-argument form, the bytes keep
-- the text's order (no swap), which the repository's getStringUuid expects of SELECT * rows.
DROP FUNCTION IF EXISTS UUID_TO_BIN;
DROP FUNCTION IF EXISTS BIN_TO_UUID;
CREATE FUNCTION UUID_TO_BIN(u CHAR(36)) RETURNS BINARY(16) DETERMINISTIC RETURN UNHEX(REPLACE(u, '-', ''));
CREATE FUNCTION BIN_TO_UUID(b BINARY(16)) RETURNS CHAR(36) DETERMINISTIC RETURN LOWER(INSERT(INSERT(INSERT(INSERT(HEX(b), 21, 0, '-'), 17, 0, '-'), 13, 0, '-'), 9, 0, '-'));

CREATE TABLE puestos (
    puesto_id BINARY(16) NOT NULL PRIMARY KEY,
    organizacion_id BINARY(16) NOT NULL,
    title VARCHAR(255) NOT NULL
);

CREATE TABLE descripcion_puesto_revisiones (
    descripcion_id BINARY(16) NOT NULL PRIMARY KEY,
    puesto_id BINARY(16) NOT NULL,
    organizacion_id BINARY(16) NOT NULL,
    version INT NOT NULL,
    revision INT NOT NULL,
    accountability INT NULL,
    objetivo_texto TEXT NULL,
    objetivo_nivel INT NULL,
    nivel_academico VARCHAR(40) NULL,
    formaciones_aceptables TEXT NULL,
    salario_minimo DECIMAL(15, 2) NULL,
    salario_maximo DECIMAL(15, 2) NULL,
    salario_moneda VARCHAR(3) NULL,
    salario_periodicidad VARCHAR(20) NULL,
    condiciones_presentes BOOLEAN NOT NULL,
    viaje_nivel VARCHAR(20) NULL,
    viaje_alcance VARCHAR(20) NULL,
    viaje_detalle TEXT NULL,
    visa_nivel VARCHAR(20) NULL,
    licencia_nivel VARCHAR(20) NULL,
    licencia_tipo VARCHAR(255) NULL,
    vehiculo_nivel VARCHAR(20) NULL,
    vehiculo_tipo VARCHAR(20) NULL,
    vehiculo_otro_tipo VARCHAR(255) NULL,
    modalidad VARCHAR(255) NULL,
    otras_condiciones TEXT NULL,
    observaciones TEXT NULL,
    edad_minima INT NULL,
    edad_maxima INT NULL,
    UNIQUE KEY revisiones_puesto_version_revision (puesto_id, version, revision),
    FOREIGN KEY (puesto_id) REFERENCES puestos (puesto_id)
);

CREATE TABLE descripcion_puesto_funciones (
    funcion_id BINARY(16) NOT NULL PRIMARY KEY,
    descripcion_id BINARY(16) NOT NULL,
    orden INT NOT NULL,
    descripcion TEXT NOT NULL,
    nivel_requerido INT NOT NULL,
    FOREIGN KEY (descripcion_id) REFERENCES descripcion_puesto_revisiones (descripcion_id)
);

CREATE TABLE descripcion_puesto_funcion_contextos (
    funcion_id BINARY(16) NOT NULL,
    orden INT NOT NULL,
    contexto TEXT NOT NULL,
    PRIMARY KEY (funcion_id, orden),
    FOREIGN KEY (funcion_id) REFERENCES descripcion_puesto_funciones (funcion_id)
);

CREATE TABLE descripcion_puesto_competencias (
    descripcion_id BINARY(16) NOT NULL,
    orden INT NOT NULL,
    competencia VARCHAR(40) NOT NULL,
    PRIMARY KEY (descripcion_id, orden),
    FOREIGN KEY (descripcion_id) REFERENCES descripcion_puesto_revisiones (descripcion_id)
);

CREATE TABLE descripcion_puesto_jornadas (
    jornada_id BINARY(16) NOT NULL PRIMARY KEY,
    descripcion_id BINARY(16) NOT NULL,
    orden INT NOT NULL,
    entrada_minuto INT NOT NULL,
    salida_minuto INT NOT NULL,
    FOREIGN KEY (descripcion_id) REFERENCES descripcion_puesto_revisiones (descripcion_id)
);

CREATE TABLE descripcion_puesto_jornada_dias (
    jornada_id BINARY(16) NOT NULL,
    dia VARCHAR(10) NOT NULL,
    PRIMARY KEY (jornada_id, dia),
    FOREIGN KEY (jornada_id) REFERENCES descripcion_puesto_jornadas (jornada_id)
);

CREATE TABLE descripcion_puesto_compensaciones (
    descripcion_id BINARY(16) NOT NULL,
    compensacion VARCHAR(20) NOT NULL,
    PRIMARY KEY (descripcion_id, compensacion),
    FOREIGN KEY (descripcion_id) REFERENCES descripcion_puesto_revisiones (descripcion_id)
);

CREATE TABLE descripcion_puesto_visa_paises (
    descripcion_id BINARY(16) NOT NULL,
    orden INT NOT NULL,
    pais VARCHAR(100) NOT NULL,
    PRIMARY KEY (descripcion_id, orden),
    FOREIGN KEY (descripcion_id) REFERENCES descripcion_puesto_revisiones (descripcion_id)
);
